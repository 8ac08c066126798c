/*
 * Answers location questions for the app: address lookup in both directions through the platform
 * Geocoder, walking routes and road distances from the Google Directions service, zone lists from
 * the backend, point-in-polygon checks and straight-line distances. Geocoder and network work is
 * wrapped in RxJava Singles that do nothing until subscribed, so the caller's schedulers decide
 * the thread. The last position passed to cacheLastLocation is kept as the fallback that
 * getCurrentLocation returns when no fresh fix can be read.
 */
package ru.altavan.app.data.repository

import android.content.Context
import android.location.Criteria
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager

import com.akexorcist.googledirection.DirectionCallback
import com.akexorcist.googledirection.GoogleDirection
import com.akexorcist.googledirection.model.Direction
import com.crashlytics.android.Crashlytics
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.PolyUtil

import io.reactivex.Single

import java.util.Locale

import ru.altavan.app.App
import ru.altavan.app.R
import ru.altavan.app.data.api.ApiFactory
import ru.altavan.app.data.api.model.DirectionsResult
import ru.altavan.app.data.api.model.DistanceResult
import ru.altavan.app.data.api.model.LocationByNameResult
import ru.altavan.app.data.api.model.MapCoordinates
import ru.altavan.app.data.api.model.Zone
import ru.altavan.app.data.api.model.ZoneUsesResponse
import ru.altavan.app.data.api.service.BikesharingLocationService

class LocationRepositoryImpl : LocationRepository {

    /**
     * Uses the device locale, so address lines come back in the user's language and format.
     */
    private val geocoder = Geocoder(App.context, Locale.getDefault())

    /**
     * Shared by cacheLastLocation, which writes it, and getCurrentLocation, which reads it; until
     * the first write it holds a default MapCoordinates.
     */
    private var cachedUserLocation = MapCoordinates()

    // получить название места по колат/долг
    // onlyStreet = true – только улица и номер дома, false – полная строка адреса
    override fun getPlaceName(latitude: Double, longitude: Double, onlyStreet: Boolean): Single<String> {
        // The blocking geocoder lookup runs only on subscription; if no address is found the
        // Single emits an empty string, not an error.
        return Single.fromCallable {
            val sourceAddress = geocoder.getFromLocation(latitude, longitude, 1)?.firstOrNull()
            sourceAddress?.let {
                var sourceAddressName = it.getAddressLine(0)
                if (onlyStreet) {
                    // Keeps the text before the first comma, then appends the house number when
                    // the geocoder has one, e.g. "Street A, 12, City" with subThoroughfare "12"
                    // gives "Street A, 12".
                    sourceAddressName = it.getAddressLine(0).substringBefore(",")
                    // Если есть номер дома, то добавить его
                    if (it.subThoroughfare?.length ?: 0 > 0) {
                        sourceAddressName += ", " + it.subThoroughfare
                    }
                }
                sourceAddressName
            } ?: ""
        }
    }

    override fun getDirections(
        startLatitude: Double,
        startLongitude: Double,
        endLatitude: Double,
        endLongitude: Double
    ): Single<DirectionsResult> {
        // The Directions request is asynchronous; its callback completes the emitter with either a
        // parsed route or the failure.
        return Single.create { emitter ->
            GoogleDirection.withServerKey(App.context.getString(R.string.google_maps_services_key))
                .from(LatLng(startLatitude, startLongitude))
                .to(LatLng(endLatitude, endLongitude))
                .transportMode("walking")
                .execute(object : DirectionCallback {
                    override fun onDirectionSuccess(direction: Direction, rawBody: String) {
                        if (!direction.isOK) {
                            emitter.onError(Exception("not ok $rawBody"))
                        } else {
                            // Only the first route and its first leg are used.
                            val route = direction.routeList.first()
                            val leg = route.legList.first()
                            // Distance is taken as the leg's value in metres, unchanged.
                            val distance = leg.distance.value.toInt()
                            // Seconds are converted to whole minutes by integer division, e.g. 150
                            // s becomes 2.
                            val duration = leg.duration.value.toInt() / 60
                            val points = leg.directionPoint.map {
                                MapCoordinates(
                                    it.latitude,
                                    it.longitude
                                )
                            }
                            emitter.onSuccess(
                                DirectionsResult(
                                    points,
                                    duration,
                                    distance
                                )
                            )
                        }
                    }

                    override fun onDirectionFailure(t: Throwable) {
                        emitter.onError(t)
                    }
                })
        }
    }

    override fun getDistance(
        startLatitude: Double,
        startLongitude: Double,
        endLatitude: Double,
        endLongitude: Double
    ): Single<DistanceResult> {
        return Single.create { emitter ->
            GoogleDirection.withServerKey(App.context.getString(R.string.google_maps_services_key))
                .from(LatLng(startLatitude, startLongitude))
                .to(LatLng(endLatitude, endLongitude))
                .execute(object : DirectionCallback {
                    override fun onDirectionSuccess(direction: Direction, rawBody: String) {
                        if (!direction.isOK) {
                            emitter.onError(Exception("not ok $rawBody"))
                        } else {
                            val route = direction.routeList.first()
                            val leg = route.legList.first()
                            // Metres to whole kilometres by integer division, so 1999 m gives 1
                            // and anything under 1000 m gives 0.
                            val distance = leg.distance.value.toInt() / 1000
                            emitter.onSuccess(
                                DistanceResult(
                                    distance
                                )
                            )
                        }
                    }

                    override fun onDirectionFailure(t: Throwable) {
                        emitter.onError(t)
                    }
                })
        }
    }

    // локации по названию
    override fun getFromLocationName(locationName: String): Single<List<LocationByNameResult>> {
        return Single.fromCallable {
            val result = mutableListOf<LocationByNameResult>()
            // Asks for at most 10 matches; each becomes one result, in geocoder order.
            val addresses = geocoder.getFromLocationName(locationName, 10)
            addresses?.forEach {
                val streetName = it.getAddressLine(0).substringBefore(",")
                // Text after the first comma, keeping its leading space; with no comma the whole
                // line is returned, so street and locality are equal.
                val locality = it.getAddressLine(0).substringAfter(",")

                val coordinates = MapCoordinates(it.latitude, it.longitude)
                result.add(
                    LocationByNameResult(
                        coordinates,
                        streetName,
                        locality
                    )
                )
            }
            result
        }
    }

    // Список точек-границ зон, где можно начать/завершить поездку
    override fun getZonesUses(): Single<ZoneUsesResponse> {
        // A service instance is obtained from ApiFactory on each call rather than kept in a field.
        return ApiFactory.getRetrofit(BikesharingLocationService::class.java).getZonesUses()
    }

    override fun getZonesEnds(useZoneId: String): Single<ZoneUsesResponse> {
        return ApiFactory.getRetrofit(BikesharingLocationService::class.java).getZonesEnds(useZoneId)
    }

    override fun cacheLastLocation(userLocation: MapCoordinates) {
        cachedUserLocation = userLocation
    }

    override fun isZoneContainsLocation(location: MapCoordinates, zone: Zone): Boolean {
        // The zone's boundary points become the polygon; false selects non-geodesic edges for the
        // containment test.
        val latLngZoneBoundaries = zone.zoneInfo.coordinates.map { LatLng(it.latitude, it.longitude) }
        return PolyUtil.containsLocation(
            location.latitude,
            location.longitude,
            latLngZoneBoundaries,
            false
        )
    }

    // расчет расстояния между локациями
    override fun distanceToLocation(fromLocation: MapCoordinates, targetLocation: MapCoordinates): Int {
        // Pre-filled so that if distanceBetween throws, the method returns 99999 instead of a
        // measured value.
        val result = FloatArray(3) { 99999f }
        try {
            Location.distanceBetween(
                fromLocation.latitude, fromLocation.longitude,
                targetLocation.latitude, targetLocation.longitude, result
            )
        } catch (e: Exception) {}

        // Only the first slot is used, which holds the distance in metres; the bearing slots are
        // ignored.
        return result[0].toInt()
    }

    override fun getCurrentLocation(): MapCoordinates {
        // Starts from the cached position, so any failure below still returns the last cached
        // value.
        var result = cachedUserLocation // если новая не получится
        try {
            val locationManager = App.context.getSystemService(Context.LOCATION_SERVICE) as LocationManager?
            Crashlytics.log("Location service instance: $locationManager")
            val criteria = Criteria()
            criteria.accuracy = Criteria.ACCURACY_FINE

            // Reads the last known fix from the best enabled fine-accuracy provider; a null
            // provider throws at the !! and lands in the catch, and a null fix leaves the cached
            // value.
            val currentLocation = locationManager
                ?.getLastKnownLocation(locationManager.getBestProvider(criteria, true)!!)

            currentLocation?.let {
                result = MapCoordinates(it)
            }
        } catch (e: Exception) {
            Crashlytics.log("Could not get geo position")
            Crashlytics.logException(e)
        }
        return result
    }
}
