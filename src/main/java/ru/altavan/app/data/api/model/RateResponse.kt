/*
 * Pairs one bike model id with one rate id, both strings.
 */
package ru.altavan.app.data.api.model

data class RateResponse(
    val bikeModelId: String,
    val rateId: String
)
