/*
 * Keeps one NinebotBleController per vehicle number in an in-memory map and forwards lock info,
 * hash and status requests to the Retrofit service built by ApiFactory. getNinebotBleController
 * creates a controller on first request and hands back the same instance on later ones. That lasts
 * until releaseNinebotController disconnects it and drops it from the map, after which the next
 * get builds a fresh one. The network methods keep no state and return the service's Single as it
 * is.
 */
package ru.altavan.app.data.repository

import android.util.Log
import io.reactivex.Single
import ru.altavan.app.data.api.ApiFactory
import ru.altavan.app.data.api.model.HashNinebotBodyRequest
import ru.altavan.app.data.api.model.MapCoordinates
import ru.altavan.app.data.api.model.NinebotInfoResponse
import ru.altavan.app.data.api.model.NinebotStatusRequest
import ru.altavan.app.data.api.model.NinebotStatusResponse
import ru.altavan.app.data.api.model.TrackerInfoResponse
import ru.altavan.app.data.api.service.BikesharingNinebotService
import ru.altavan.app.ninebotBleController.NinebotBleController

class NinebotRepositoryImpl: NinebotRepository {
    /**
     * Keyed by vehicle number; it holds at most one controller per key, shared by every caller
     * that asks for that vehicle.
     */
    private val ninebotBleControllers: MutableMap<String, NinebotBleController> = mutableMapOf()

    override fun checkNinebotBleController(vehicleNumber: String): Boolean {
        return ninebotBleControllers.containsKey(vehicleNumber)
    }

    /**
     * The map lookup and insert run at call time, not on subscription, so the controller exists
     * even if the returned Single is never subscribed.
     */
    override fun getNinebotBleController(vehicleNumber: String): Single<NinebotBleController> {
        if (ninebotBleControllers.containsKey(vehicleNumber)) {
            Log.d("LogAY", "=============== Get Controller From ninebotBleControllers $vehicleNumber ***")
            ninebotBleControllers[vehicleNumber]!!
        } else {
            Log.d("LogAY", "============== Get New Controller $vehicleNumber ***")
            ninebotBleControllers.put(vehicleNumber, NinebotBleController(vehicleNumber))
        }

        return Single.just(ninebotBleControllers[vehicleNumber]!!)
    }

    /**
     * Disconnects before removing so no connected controller is left out of reach in the map; an
     * unknown vehicle number does nothing.
     */
    override fun releaseNinebotController(vehicleNumber: String) {
        if (ninebotBleControllers.containsKey(vehicleNumber)) {
            Log.d("LogAY", "Controller Disconnect & Remove ***")
            ninebotBleControllers[vehicleNumber]!!.disconnect()
            ninebotBleControllers.remove(vehicleNumber)
        }
    }

    override fun getLockInfo(id: String): Single<TrackerInfoResponse> {
        // A service proxy is requested from ApiFactory on each call; no service instance is held
        // by this class.
        return ApiFactory.getRetrofit(BikesharingNinebotService::class.java).getLockInfo(id)
    }

    override fun sendHash(identifier: String, id: Int): Single<NinebotInfoResponse> {
        return ApiFactory.getRetrofit(BikesharingNinebotService::class.java)
            .sendHash(HashNinebotBodyRequest(identifier, id))
    }

    override fun sendStatus(
        version: Int,
        identifier: String,
        isLocked: Boolean?,
        bluetoothToken: Int?,
        coordinates: MapCoordinates
    ): Single<NinebotStatusResponse> {
        return ApiFactory.getRetrofit(BikesharingNinebotService::class.java)
            .sendStatus(
                NinebotStatusRequest(
                version = version,
                identifier = identifier,
                isLockClosed = isLocked,
                locationLat = coordinates.latitude,
                locationLng = coordinates.longitude
            ))
    }

    override fun sendStatus(ninebotStatusRequest: NinebotStatusRequest): Single<NinebotStatusResponse> {
        return ApiFactory.getRetrofit(BikesharingNinebotService::class.java).sendStatus(ninebotStatusRequest)
    }
}
