/*
 * Sends a bike lock status to the server and requests a hash from it through
 * BikesharingDriverLockService. Each call builds its own request body and returns the service's Rx
 * type unchanged.
 */
package ru.altavan.app.data.repository

import io.reactivex.Completable
import io.reactivex.Single
import ru.altavan.app.data.api.ApiFactory
import ru.altavan.app.data.api.model.BluetoothTokenResponse
import ru.altavan.app.data.api.model.HashRequestBody
import ru.altavan.app.data.api.model.MapCoordinates
import ru.altavan.app.data.api.model.StatusRequestBody
import ru.altavan.app.data.api.service.BikesharingDriverLockService

class DriverLockRepositoryImpl : DriverLockRepository {
    override fun sendStatus(
            version: Int,
            bikeIdentifier: String,
            statusHex: String,
            location: MapCoordinates,
            bluetoothToken: Int
    ): Completable {
        // The service is fetched from ApiFactory on every call rather than kept in a field.
        val service = ApiFactory.getRetrofit(BikesharingDriverLockService::class.java)
        // MapCoordinates is split into separate latitude and longitude fields, and statusHex is
        // passed on with no format check.
        val requestStatus = StatusRequestBody(
                version,
                bikeIdentifier,
                statusHex,
                location.latitude,
                location.longitude,
                bluetoothToken
        )
        return service.status(requestStatus)
    }

    override fun getHash(bikeIdentifier: String, bluetoothToken: Int): Single<BluetoothTokenResponse> {
        val service = ApiFactory.getRetrofit(BikesharingDriverLockService::class.java)
        return service.getHash(HashRequestBody(bikeIdentifier, bluetoothToken))
    }
}
