/*
 * Turns scooter actions into calls on the Retrofit ordering service, each building its own request
 * body from the identifier and user coordinates. The free-vehicle lookups join each raw scooter
 * with a stored vehicle model and that model's order rule. The resulting Vehicle list is stored in
 * cachedScooters before it is emitted. getScooter then answers from that list without a network
 * call, so it only sees vehicles from the latest emission.
 */
package ru.altavan.app.data.repository

import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import ru.altavan.app.data.api.ApiFactory
import ru.altavan.app.data.api.model.HashOfoBodyRequest
import ru.altavan.app.data.api.model.MapCoordinates
import ru.altavan.app.data.api.model.ScooterFinishOrderRequestBody
import ru.altavan.app.data.api.model.ScooterIdentifierRequestBody
import ru.altavan.app.data.api.model.ScooterLockInfoResponse
import ru.altavan.app.data.api.model.ScooterOrderRequestBody
import ru.altavan.app.data.api.model.Vehicle
import ru.altavan.app.data.api.model.VehicleFinishPhoto
import ru.altavan.app.data.api.model.VehicleResponse
import ru.altavan.app.data.api.service.BikesharingScooterOrderingService
import ru.altavan.app.data.storage.StorageRepositoryImpl
import ru.altavan.app.data.storage.StorageSplashRepositoryHawkImpl

class ScooterOrderingRepositoryImpl : ScooterOrderingRepository {

    /**
     * Starts empty and can only be replaced by the two free-vehicle lookups.
     */
    override var cachedScooters: List<Vehicle> = emptyList()
        private set

    override fun book(scooterIdentifier: String, userCoordinates: MapCoordinates): Completable {
        return ApiFactory.getRetrofit(BikesharingScooterOrderingService::class.java)
            .makeBooking(ScooterOrderRequestBody(scooterIdentifier, userCoordinates.latitude, userCoordinates.longitude, false))
    }

    override fun cancelBook(scooterIdentifier: String): Completable =
        ApiFactory.getRetrofit(BikesharingScooterOrderingService::class.java)
            .cancelBooking(ScooterIdentifierRequestBody(scooterIdentifier))


    override fun order(scooterIdentifier: String, userCoordinates: MapCoordinates, qrScanned: Boolean, withInsurance: Boolean): Completable {
        // Only order adds the prefix, e.g. "123" becomes "S.123" while "S.123" is sent unchanged;
        // the other calls pass the identifier as given.
        val id = if (!scooterIdentifier.startsWith("S.")) "S.$scooterIdentifier" else scooterIdentifier

        return ApiFactory.getRetrofit(BikesharingScooterOrderingService::class.java)
            .makeOrder(ScooterOrderRequestBody(id, userCoordinates.latitude, userCoordinates.longitude, qrScanned, withInsurance))
    }

    override fun finishOrder(scooterIdentifier: String, userCoordinates: MapCoordinates, photos: List<VehicleFinishPhoto>?): Completable {
        return ApiFactory.getRetrofit(BikesharingScooterOrderingService::class.java)
            .finishOrder(ScooterFinishOrderRequestBody(scooterIdentifier, userCoordinates.latitude, userCoordinates.longitude, photos))
    }

    override fun waitingOrder(scooterIdentifier: String, userCoordinates: MapCoordinates): Completable =
        ApiFactory.getRetrofit(BikesharingScooterOrderingService::class.java)
            .waitOrder(ScooterOrderRequestBody(scooterIdentifier, userCoordinates.latitude, userCoordinates.longitude, false))

    override fun continueOrder(scooterIdentifier: String, userCoordinates: MapCoordinates): Completable =
        ApiFactory.getRetrofit(BikesharingScooterOrderingService::class.java)
            .continueOrder(ScooterOrderRequestBody(scooterIdentifier, userCoordinates.latitude, userCoordinates.longitude, false))

    override fun getFreeScootersV2(userCoordinates: MapCoordinates, useZoneId: String): Observable<List<Vehicle>> {
        // Models and rules are read once when the method is called, not on each emission, so later
        // storage changes are not seen by this Observable.
        val models = StorageRepositoryImpl.getVehicleModels()
        val orderRules = StorageSplashRepositoryHawkImpl.getModelOrderRules()

        return ApiFactory.getRetrofit(BikesharingScooterOrderingService::class.java)
            .getFreeScootersV2(userCoordinates.latitude, userCoordinates.longitude, useZoneId)
            .map { scooters ->
                cachedScooters = scooters.scooters
                    .mapNotNull {
                        // A scooter whose modelId matches no stored model is dropped. If several
                        // models share an id, firstOrNull takes the first.
                        scooter ->
                        val model = models.firstOrNull { model -> model.id == scooter.modelId }
                        // singleOrNull gives null when zero or several rules match, so duplicate
                        // rules leave the model with no rule.
                        val orderRule = orderRules.singleOrNull { rule -> rule.id == model?.id }
                        // Writes onto the model object from getVehicleModels and overwrites any
                        // earlier rule, even with null.
                        model?.orderRule = orderRule
                        // Only models with a known type produce a vehicle
                        model?.takeIf { it.type != null }?.let { Vehicle(scooter, it) }
                    }
                // The emitted list is the one just cached, so getScooter sees exactly what
                // subscribers received. An empty response empties the cache.
                cachedScooters
            }
    }

    /**
     * Same model and rule join as getFreeScootersV2, but the server is queried by point and radius
     * instead of zone.
     */
    override fun getFreeScootersV4(lat: Double, lng: Double, radius: Double): Observable<List<Vehicle>> {
        val models = StorageRepositoryImpl.getVehicleModels()
        val orderRules = StorageSplashRepositoryHawkImpl.getModelOrderRules()

        return ApiFactory.getRetrofit(BikesharingScooterOrderingService::class.java)
            .getFreeScootersV4(lat, lng, radius)
            .map { scooters ->
                cachedScooters = scooters.scooters
                    .mapNotNull { scooter ->
                        val model = models.firstOrNull { model -> model.id == scooter.modelId }
                        val orderRule = orderRules.singleOrNull { rule -> rule.id == model?.id }
                        // Same effect as in getFreeScootersV2: the rule, or null, is written onto
                        // the shared model object.
                        model?.orderRule = orderRule
                        // Only models with a known type produce a vehicle
                        model?.takeIf { it.type != null }?.let { Vehicle(scooter, it) }
                    }
                cachedScooters
            }
    }

    override fun getScooter(id: String): Vehicle? {
        // Linear search of the last emitted list, comparing vehicleInfo.identifier exactly, with
        // no "S." prefixing.
        return cachedScooters.firstOrNull { it.vehicleInfo.identifier == id }
    }

    override fun sendHash(identifier: String): Single<ScooterLockInfoResponse> {
        return ApiFactory.getRetrofit(BikesharingScooterOrderingService::class.java)
            .sendHash(HashOfoBodyRequest(identifier))
    }

    /**
     * Fetches one vehicle straight from the server and leaves cachedScooters untouched.
     */
    override fun getFreeScooter(scooterId: String, lat: Double, lng: Double): Single<VehicleResponse> =
        ApiFactory.getRetrofit(BikesharingScooterOrderingService::class.java)
            .getFreeScooter(scooterId, lat, lng)
}
