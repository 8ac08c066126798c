/*
 * Gives a bike's coordinates together with two lists of zone identifiers, useZones and endZones.
 */
package ru.altavan.app.data.api.model

data class SocketVehicleLocationResponse(val bikeIdentifier: String,
                                         val location: MapCoordinates,
                                         val useZones: List<String>,
                                         val endZones: List<String>
)
