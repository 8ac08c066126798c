/*
 * Bike order result; defaults give 9999 meters and an undefined location.
 */
package ru.altavan.app.data.api.model

data class MakeBikeOrderResponse(
    val bike: String = "",
    val bikeLocation: MapCoordinates = MapCoordinates(),
    val distanceToOpportunityInMeters: Int = 9999,
    val bluetoothTokenHash: Int? = null
)
