/*
 * Declares a cache of BLE controllers keyed by vehicle number (check, get, release) plus server
 * calls for lock info, hash and status reporting, each returned as an RxJava Single.
 */
package ru.altavan.app.data.repository

import io.reactivex.Single
import ru.altavan.app.data.api.model.MapCoordinates
import ru.altavan.app.data.api.model.NinebotInfoResponse
import ru.altavan.app.data.api.model.NinebotStatusRequest
import ru.altavan.app.data.api.model.NinebotStatusResponse
import ru.altavan.app.data.api.model.TrackerInfoResponse
import ru.altavan.app.ninebotBleController.NinebotBleController

interface NinebotRepository {

    fun checkNinebotBleController(vehicleNumber: String): Boolean

    fun getNinebotBleController(vehicleNumber: String): Single<NinebotBleController>

    fun releaseNinebotController(vehicleNumber: String)

    fun getLockInfo(id: String): Single<TrackerInfoResponse>

    fun sendHash(identifier: String, id: Int): Single<NinebotInfoResponse>

    /**
     * Builds the status request from parts; the defaults apply when called through this interface
     * type, since Kotlin overrides cannot restate them.
     */
    fun sendStatus(
        version: Int = 1,
        identifier: String,
        isLocked: Boolean? = null,
        bluetoothToken: Int? = null,
        coordinates: MapCoordinates
    ): Single<NinebotStatusResponse>

    fun sendStatus(ninebotStatusRequest: NinebotStatusRequest): Single<NinebotStatusResponse>
}
