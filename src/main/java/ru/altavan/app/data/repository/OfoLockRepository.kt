/*
 * Declares access to OfoBleController and OfoBleControllerEnterVehicle instances by vehicle
 * number, a release call, and server calls for lock info, hash and status, all returned as RxJava
 * Single; sendHash takes only the identifier.
 */
package ru.altavan.app.data.repository

import io.reactivex.Single
import ru.altavan.app.data.api.model.MapCoordinates
import ru.altavan.app.data.api.model.OfoLockInfoResponse
import ru.altavan.app.data.api.model.OfoLockStatusRequest
import ru.altavan.app.data.api.model.OfoLockStatusResponse
import ru.altavan.app.data.api.model.TrackerInfoResponse
import ru.altavan.app.ofoBleLockController.OfoBleController
import ru.altavan.app.ofoBleLockController.OfoBleControllerEnterVehicle

interface OfoLockRepository {

    fun getOfoLockBleController(vehicleNumber: String): Single<OfoBleController>

    fun getOfoLockBleControllerEnterVehicle(vehicleNumber: String): Single<OfoBleControllerEnterVehicle>

    fun releaseOfoLockController(vehicleNumber: String)

    fun getLockInfo(id: String): Single<TrackerInfoResponse>

    fun sendHash(identifier: String): Single<OfoLockInfoResponse>

    /**
     * Builds the status from parts, with version defaulting to 1 and lock state and token to null;
     * these defaults apply only through this interface type.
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
