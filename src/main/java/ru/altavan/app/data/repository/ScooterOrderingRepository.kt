/*
 * Declares the scooter booking and ride calls (book, cancel, order, wait, continue, finish), the
 * free-vehicle lookups and the lock hash exchange. Network work is returned as Rx types, while
 * single-vehicle lookup reads a local cache.
 */
package ru.altavan.app.data.repository

import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import ru.altavan.app.data.api.model.MapCoordinates
import ru.altavan.app.data.api.model.ScooterLockInfoResponse
import ru.altavan.app.data.api.model.Vehicle
import ru.altavan.app.data.api.model.VehicleFinishPhoto
import ru.altavan.app.data.api.model.VehicleResponse

interface ScooterOrderingRepository {

    /**
     * In the implementation, this is replaced by each list that getFreeScootersV2 or
     * getFreeScootersV4 emits.
     */
    val cachedScooters: List<Vehicle>

    fun book(scooterIdentifier: String, userCoordinates: MapCoordinates): Completable

    fun cancelBook(scooterIdentifier: String): Completable

    /**
     * qrScanned and withInsurance are carried in the order request body.
     */
    fun order(scooterIdentifier: String, userCoordinates: MapCoordinates, qrScanned: Boolean, withInsurance: Boolean): Completable

    fun finishOrder(scooterIdentifier: String, userCoordinates: MapCoordinates, photos: List<VehicleFinishPhoto>?): Completable

    fun waitingOrder(scooterIdentifier: String, userCoordinates: MapCoordinates): Completable

    fun continueOrder(scooterIdentifier: String, userCoordinates: MapCoordinates): Completable

    fun getFreeScootersV2(userCoordinates: MapCoordinates, useZoneId: String): Observable<List<Vehicle>>

    fun getFreeScootersV4(lat: Double, lng: Double, radius: Double): Observable<List<Vehicle>>

    /**
     * Synchronous and network-free in the implementation: it searches cachedScooters, so it
     * returns null until a free-vehicle lookup has emitted.
     */
    fun getScooter(id: String): Vehicle?

    fun sendHash(identifier: String): Single<ScooterLockInfoResponse>

    fun getFreeScooter(scooterId: String, lat: Double, lng: Double): Single<VehicleResponse>

}
