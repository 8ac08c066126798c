/*
 * Scooter order result, with the same shape and defaults as the bike order response.
 */
package ru.altavan.app.data.api.model

data class MakeScooterOrderResponse(
    val bike: String = "",
    val bikeLocation: MapCoordinates = MapCoordinates(),
    val distanceToOpportunityInMeters: Int = 9999,
    val bluetoothTokenHash: Int? = null
)
