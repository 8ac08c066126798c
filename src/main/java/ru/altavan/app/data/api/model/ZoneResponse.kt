/*
 * Wraps the list of zone entries found under the entries key.
 */
package ru.altavan.app.data.api.model

class ZoneResponse(
    val entries: List<ZoneEntriesResponse>
)
