/*
 * Declares location operations: the current position, zone membership tests, zone lists, lookups
 * by name and by coordinates, and directions and distance between two coordinate pairs. It also
 * caches the last position. Network-style lookups return Rx Single values, while the position,
 * zone checks and distance are synchronous.
 */
package ru.altavan.app.data.repository

import io.reactivex.Single
import ru.altavan.app.data.api.model.DirectionsResult
import ru.altavan.app.data.api.model.DistanceResult
import ru.altavan.app.data.api.model.LocationByNameResult
import ru.altavan.app.data.api.model.MapCoordinates
import ru.altavan.app.data.api.model.Zone
import ru.altavan.app.data.api.model.ZoneUsesResponse

interface LocationRepository {
    fun getCurrentLocation(): MapCoordinates
    fun isZoneContainsLocation(location: MapCoordinates, zone: Zone): Boolean
    fun getZonesUses(): Single<ZoneUsesResponse>
    fun getZonesEnds(useZoneId: String): Single<ZoneUsesResponse>
    fun getFromLocationName(locationName: String): Single<List<LocationByNameResult>>
    fun getDirections(
            startLatitude: Double,
            startLongitude: Double,
            endLatitude: Double,
            endLongitude: Double
    ): Single<DirectionsResult>

    fun getDistance(
            startLatitude: Double,
            startLongitude: Double,
            endLatitude: Double,
            endLongitude: Double
    ): Single<DistanceResult>

    /**
     * The default argument calls getCurrentLocation at each call that omits fromLocation, so the
     * distance is measured from the position at that moment.
     */
    fun distanceToLocation(fromLocation: MapCoordinates = getCurrentLocation(), targetLocation: MapCoordinates): Int
    fun getPlaceName(latitude: Double, longitude: Double, onlyStreet: Boolean): Single<String>
    fun cacheLastLocation(userLocation: MapCoordinates)
}
