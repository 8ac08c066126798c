/*
 * Keeps one OfoBleController2 per vehicle number and talks to the Retrofit lock service built by
 * ApiFactory. Creating a controller needs server data, so on a cache miss getOfoLockBleController
 * calls sendHash, builds the controller from the response and stores it. That lookup waits until
 * the returned Single is subscribed. releaseOfoLockController disconnects and removes the entry,
 * so the next get fetches the hash again.
 */
package ru.altavan.app.data.repository

import android.util.Log
import io.reactivex.Single
import ru.altavan.app.data.api.ApiFactory
import ru.altavan.app.data.api.model.HashOfoBodyRequest
import ru.altavan.app.data.api.model.MapCoordinates
import ru.altavan.app.data.api.model.OfoLockInfoResponse
import ru.altavan.app.data.api.model.OfoLockStatusRequest
import ru.altavan.app.data.api.model.OfoLockStatusResponse
import ru.altavan.app.data.api.model.TrackerInfoResponse
import ru.altavan.app.data.api.service.BikesharingOfoLockService
import ru.altavan.app.ofoBleLockController.OfoBleController2

class OfoLockRepository2Impl() : OfoLockRepository2 {
    /**
     * Internal rather than private, so other code in the same module can read or change this cache
     * directly.
     */
    internal val ofoLockBleControllers: MutableMap<String, OfoBleController2> = mutableMapOf()

    override fun checkOfoBleController(vehicleNumber: String): Boolean {
        return ofoLockBleControllers.containsKey(vehicleNumber)
    }

    override fun getOfoLockBleController(vehicleNumber: String): Single<OfoBleController2> {
        Log.d("LogAY", "getOfoLockBleController2")

        // fromCallable defers the map check and any network call until subscription, and a failing
        // hash request surfaces as an error of this Single.
        return Single
            .fromCallable {
                val controller: OfoBleController2
                if (ofoLockBleControllers.containsKey(vehicleNumber)) {
                    Log.d("LogAY", "Get Controller From OfoBleControllers ($vehicleNumber)")
                    controller = ofoLockBleControllers[vehicleNumber]!!
                } else {
                    Log.d("LogAY", "Get New Ofo 2 Controller ***")
                    // Fetches the lock hash and blocks until the new controller is registered
                    controller = sendHash(vehicleNumber).flatMap {
                        Log.d("LogAY", "Get New Ofo Controller num = $vehicleNumber")
                        Log.d("LogAY", "Get New Ofo Controller mac = ${it.mac}")
                        Log.d("LogAY", "Get New Ofo Controller token = ${it.token}")

                        // Stores the controller before returning it, so a later get for this
                        // vehicle reuses it without another hash request.
                        ofoLockBleControllers[vehicleNumber] = OfoBleController2(vehicleNumber, it)

                        Single.just(ofoLockBleControllers[vehicleNumber]!!)
                    }.blockingGet()
                }
                controller
            }
    }

    /**
     * Disconnects the cached controller before dropping it; an unknown vehicle number does
     * nothing.
     */
    override fun releaseOfoLockController(vehicleNumber: String) {
        if (ofoLockBleControllers.containsKey(vehicleNumber)) {
            Log.d("LogAY", "Ofo 2 Controller Disconnect & Remove ***")
            ofoLockBleControllers[vehicleNumber]!!.disconnect()
            ofoLockBleControllers.remove(vehicleNumber)
        }
    }

    override fun getLockInfo(id: String): Single<TrackerInfoResponse> {
        return ApiFactory.getRetrofit(BikesharingOfoLockService::class.java).getLockInfo(id)
    }

    /**
     * Sends only the identifier; the response supplies the mac and token that are logged when a
     * controller is built from it.
     */
    override fun sendHash(identifier: String): Single<OfoLockInfoResponse> {
        return ApiFactory.getRetrofit(BikesharingOfoLockService::class.java)
            .sendHash(HashOfoBodyRequest(identifier))
    }

    override fun sendStatus(
        version: Int,
        identifier: String,
        isLocked: Boolean?,
        bluetoothToken: Int?,
        coordinates: MapCoordinates
    ): Single<OfoLockStatusResponse> {
        return ApiFactory.getRetrofit(BikesharingOfoLockService::class.java)
            .sendStatus(
                OfoLockStatusRequest(
                    version,
                    identifier,
                    isLocked,
                    coordinates.latitude,
                    coordinates.longitude
                )
            )
    }

    override fun sendStatus(ofoLockStatusRequest: OfoLockStatusRequest): Single<OfoLockStatusResponse> {
        return ApiFactory.getRetrofit(BikesharingOfoLockService::class.java).sendStatus(ofoLockStatusRequest)
    }

}
