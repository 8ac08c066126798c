/*
 * Wraps the RatesResponse list that the payload carries under entries.
 */
package ru.altavan.app.data.api.model

data class RatesEntriesResponse(
    val entries: List<RatesResponse>
)
