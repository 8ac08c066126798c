/*
 * Caches Bluetooth lock controllers per vehicle number and forwards lock requests to
 * BikesharingOfoLockService. A controller is built only after sendHash returns an
 * OfoLockInfoResponse for that vehicle. Later calls with the same number reuse that instance until
 * releaseOfoLockController disconnects it. The two controller kinds live in separate maps owned by
 * this repository instance. The other methods build the Retrofit service through ApiFactory on
 * every call and return its Single unchanged.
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
import ru.altavan.app.ofoBleLockController.OfoBleController
import ru.altavan.app.ofoBleLockController.OfoBleControllerEnterVehicle

class OfoLockRepositoryImpl : OfoLockRepository {
    /**
     * Vehicle number to controller; an entry lives from the first successful
     * getOfoLockBleController call until releaseOfoLockController.
     */
    private val ofoLockBleControllers = mutableMapOf<String, OfoBleController>()
    /**
     * Separate cache filled by getOfoLockBleControllerEnterVehicle, so one vehicle can have an
     * entry here and in ofoLockBleControllers at once.
     */
    private val ofoLockBleControllersEnterVehicle = mutableMapOf<String, OfoBleControllerEnterVehicle>()

    override fun getOfoLockBleController(vehicleNumber: String): Single<OfoBleController> {
        Log.d("LogAY", "getOfoLockBleController")
        return Single
            .fromCallable {
                when (ofoLockBleControllers.containsKey(vehicleNumber)) {
                    true -> {
                        Log.d("LogAY", "Get Controller From OfoBleControllers ***")
                        ofoLockBleControllers[vehicleNumber]!!
                    }

                    false -> {
                        Log.d("LogAY", "Get New Controller ***")
                        // On a miss, blockingGet waits for the hash request inside the callable;
                        // if sendHash fails, the error fails the returned Single and nothing is
                        // cached.
                        sendHash(vehicleNumber)
                            .flatMap {
                                // The controller is stored and then read back, so a second call
                                // with the same number gets this same instance.
                                ofoLockBleControllers[vehicleNumber] = OfoBleController(
                                    vehicleNumber,
                                    it
                                )
                                Single.just(ofoLockBleControllers[vehicleNumber]!!)
                            }.blockingGet()
                    }
                }
            }
    }

    override fun getOfoLockBleControllerEnterVehicle(vehicleNumber: String): Single<OfoBleControllerEnterVehicle> {
        Log.d("LogAY", "getOfoLockBleController")
        return Single
            .fromCallable {
                when (ofoLockBleControllersEnterVehicle.containsKey(vehicleNumber)) {
                    true -> {
                        Log.d("LogAY", "Get Controller From ninebotBleControllers ***")
                        ofoLockBleControllersEnterVehicle[vehicleNumber]!!
                    }

                    false -> {
                        Log.d("LogAY", "Get New Controller ***")
                        // A miss costs one blocking sendHash call before the controller is cached,
                        // as in getOfoLockBleController.
                        sendHash(vehicleNumber)
                            .flatMap {
                                ofoLockBleControllersEnterVehicle[vehicleNumber] = OfoBleControllerEnterVehicle(
                                    vehicleNumber,
                                    it
                                )
                                Single.just(ofoLockBleControllersEnterVehicle[vehicleNumber]!!)
                            }.blockingGet()
                    }
                }
            }
    }

    override fun releaseOfoLockController(vehicleNumber: String) {
        if (ofoLockBleControllers.containsKey(vehicleNumber)) {
            Log.d("LogAY", "Controller Disconnect & Remove ***")
            // disconnect is called while the controller is still cached, then the entry is
            // dropped; an unknown number leaves the map unchanged.
            ofoLockBleControllers[vehicleNumber]!!.disconnect()
            ofoLockBleControllers.remove(vehicleNumber)
        }
    }

    override fun getLockInfo(id: String): Single<TrackerInfoResponse> = ApiFactory
        .getRetrofit(BikesharingOfoLockService::class.java)
        .getLockInfo(id)

    /**
     * The OfoLockInfoResponse returned here is what both controller factories pass into a new
     * controller.
     */
    override fun sendHash(identifier: String): Single<OfoLockInfoResponse> = ApiFactory
        .getRetrofit(BikesharingOfoLockService::class.java)
        .sendHash(HashOfoBodyRequest(identifier))

    override fun sendStatus(
        version: Int,
        identifier: String,
        isLocked: Boolean?,
        bluetoothToken: Int?,
        coordinates: MapCoordinates
    ): Single<OfoLockStatusResponse> {
        return ApiFactory
            .getRetrofit(BikesharingOfoLockService::class.java)
            .sendStatus(
                OfoLockStatusRequest(
                    version = version,
                    identifier = identifier,
                    isLockClosed = isLocked,
                    locationLat = coordinates.latitude,
                    locationLng = coordinates.longitude,
                )
            )
    }

    override fun sendStatus(ofoLockStatusRequest: OfoLockStatusRequest): Single<OfoLockStatusResponse> {
        return ApiFactory
            .getRetrofit(BikesharingOfoLockService::class.java)
            .sendStatus(ofoLockStatusRequest)
    }
}
