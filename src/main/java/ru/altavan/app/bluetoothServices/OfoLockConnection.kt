/*
 * Holds one Bluetooth lock session: fixed lock identifiers, device, connection and notification
 * handles that start null and are set later, and a status request keyed by the lock id.
 */
package ru.altavan.app.bluetoothServices

import com.polidea.rxandroidble2.RxBleConnection
import com.polidea.rxandroidble2.RxBleDevice
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import ru.altavan.app.data.api.model.OfoLockStatusRequest

internal data class OfoLockConnection(
    val lockId: String,
    val lockMacAddress: String,
    val lockToken: String,
    var device: RxBleDevice? = null,
    var deviceConnection: RxBleConnection? = null,
    var notificationObservable: Observable<Observable<ByteArray>>? = null,
    val ofoLockStatus: OfoLockStatusRequest = OfoLockStatusRequest(identifier = lockId),
    var locationObserver: Disposable? = null
) {
    /**
     * Declared in the class body rather than the constructor, so it is left out of the data
     * class's equals, hashCode and copy.
     */
    val connectionDisposables = CompositeDisposable()
}
