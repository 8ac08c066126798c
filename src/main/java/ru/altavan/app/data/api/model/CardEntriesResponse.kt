/*
 * Wraps a list of card entries, which has no default.
 */
package ru.altavan.app.data.api.model

class CardEntriesResponse(
    val entries: List<CardsResponse>
)
