/*
 * Declares a check, get and release cache of OfoBleController2 keyed by vehicle number, together
 * with server calls for lock info, hash and status reports, each returning an RxJava Single.
 */
package ru.altavan.app.data.repository

import io.reactivex.Single
import ru.altavan.app.data.api.model.MapCoordinates
import ru.altavan.app.data.api.model.OfoLockInfoResponse
import ru.altavan.app.data.api.model.OfoLockStatusRequest
import ru.altavan.app.data.api.model.OfoLockStatusResponse
import ru.altavan.app.data.api.model.TrackerInfoResponse
import ru.altavan.app.ofoBleLockController.OfoBleController2

interface OfoLockRepository2 {

    fun checkOfoBleController(vehicleNumber: String): Boolean

    fun getOfoLockBleController(vehicleNumber: String): Single<OfoBleController2>

    fun releaseOfoLockController(vehicleNumber: String)

    fun getLockInfo(id: String): Single<TrackerInfoResponse>

    fun sendHash(identifier: String): Single<OfoLockInfoResponse>

    /**
     * Defaults of version 1 and null lock state and token apply to calls made through this
     * interface type.
     */
    fun sendStatus(
        version: Int = 1,
        identifier: String,
        isLocked: Boolean? = null,
        bluetoothToken: Int? = null,
        coordinates: MapCoordinates
    ): Single<OfoLockStatusResponse>

    fun sendStatus(ofoLockStatusRequest: OfoLockStatusRequest): Single<OfoLockStatusResponse>
}
