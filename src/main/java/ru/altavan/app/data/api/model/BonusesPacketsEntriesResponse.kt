/*
 * Wraps a list of bonus packets under an entries key.
 */
package ru.altavan.app.data.api.model

class BonusesPacketsEntriesResponse (
        val entries: List<BonusesPacketsResponse>
)
