/*
 * Wraps the list of zone usage entries found under the entries key.
 */
package ru.altavan.app.data.api.model

class ZoneUsesResponse(
    val entries: List<ZoneUsesEntriesResponse>
)
