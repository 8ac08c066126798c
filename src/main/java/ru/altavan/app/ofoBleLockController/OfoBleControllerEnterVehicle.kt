/*
 * Drives one BLE lock for a single vehicle. It scans for the lock's MAC address, connects,
 * subscribes to the notification characteristic, writes the lock's token and then reacts to each
 * notification the lock sends. Callers register an OfoBleLockEventListener through listenEvents,
 * which also starts the connection, and receive ready, open, closed and error callbacks. Every
 * notification restarts a periodic status report to OfoLockRepositoryProvider, and the responses
 * set the report interval. openLock and a lock-closed notification also report status before
 * acting or notifying. The companion keeps one shared controller and replaces it, after
 * disconnect, when it is asked for a different vehicle, MAC or token.
 */
package ru.altavan.app.ofoBleLockController

import android.util.Log
import com.google.android.gms.common.util.Hex
import com.polidea.rxandroidble2.RxBleClient
import com.polidea.rxandroidble2.RxBleConnection
import com.polidea.rxandroidble2.exceptions.BleDisconnectedException
import com.polidea.rxandroidble2.scan.ScanFilter
import com.polidea.rxandroidble2.scan.ScanResult
import com.polidea.rxandroidble2.scan.ScanSettings
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import java.util.UUID
import java.util.concurrent.TimeUnit
import ru.altavan.app.App
import ru.altavan.app.Logger
import ru.altavan.app.addSchedulers
import ru.altavan.app.data.api.model.OfoLockInfoResponse
import ru.altavan.app.data.repository.AnalyticServiceProvider
import ru.altavan.app.data.repository.LocationRepositoryProvider
import ru.altavan.app.data.repository.OfoLockRepositoryProvider

/**
 * ofoLockInfo supplies the MAC used as the scan filter and the hex token written after connecting;
 * it is private so getInstance can compare it.
 */
class OfoBleControllerEnterVehicle(val vehicleNumber: String, private var ofoLockInfo: OfoLockInfoResponse) {

    /**
     * Read by the token-writing step; disconnect sets it and establishConnectionToLock clears it.
     */
    private var disabled = false
    private val OFO_LOCK_BASE_CHARACTERISTIC_UUID_PATTERN: String = "8956%d-B5A3-F393-E0A9-E50E24DCCA9E"
    /**
     * Characteristic whose notifications carry the lock's replies, subscribed right after the
     * connection is made.
     */
    val OFO_LOCK_NOTIFICATION_CHARACTERISTIC_UUID = "89560003-B5A3-F393-E0A9-E50E24DCCA9E"
    /**
     * The token and the open command are both written to this characteristic.
     */
    val OFO_LOCK_COMMAND_CHARACTERISTIC_UUID = "89560002-B5A3-F393-E0A9-E50E24DCCA9E"
    /**
     * Notification payloads are matched against the whole decoded string, so a payload with extra
     * bytes falls into the undefined case.
     */
    val NOTIFICATION_TOKEN_ACCEPTED = "ok"
    val NOTIFICATION_LOCK_CLOSED = "J"
    /**
     * Hex text converted to bytes by Hex.stringToBytes before it is written.
     */
    val OFO_LOCK_OPEN_COMMAND = "2B4A7C"
    /**
     * The three disposables are the scan, the connection with its notification stream, and the
     * periodic status timer; disconnect releases all of them.
     */
    private var scanDisposable: Disposable? = null
    private var connectSubscription: Disposable? = null
    private var locationObserver: Disposable? = null

    /**
     * Set true by the lock-closed notification and false after the open command is written, and
     * sent as the closed flag in every periodic status report.
     */
    var isLockClosed = false
    val locationRepository = LocationRepositoryProvider.instance
    private val rxBleClient = RxBleClient.create(App.context)
    private var lockDevice: ScanResult? = null
    private var ofoDeviceConnection: RxBleConnection? = null
    /**
     * Seconds between periodic status reports; it starts at 10 and is overwritten by
     * syncPeriodActiveSec from every status response.
     */
    private var lockUpdatePeriod = 10

    /**
     * A set, so adding the same listener twice keeps one entry and it is called once per event.
     */
    private val bleLockEventListeners = mutableSetOf<OfoBleLockEventListener>()

    interface OfoBleLockEventListener {
        fun onLockOpen()
        fun onLockClosed()
        fun onConnectionReady()
        fun onError()
    }

    /**
     * With a live connection, this reports an open status first and writes the open command only
     * after the server answers. Without one, it only starts connecting and does not open the lock,
     * so it has to be called again after onConnectionReady.
     */
    fun openLock() {
        if (hasActiveConnection()) {
            val location = locationRepository.getCurrentLocation()
            OfoLockRepositoryProvider.instance.sendStatus(1, vehicleNumber, false, coordinates = location).addSchedulers()
                    .subscribe(
                            { response ->
                                lockUpdatePeriod = response.syncPeriodActiveSec
                                // Copied to a local because disconnect can null the field while
                                // sendStatus is pending, and a mutable property cannot be
                                // smart-cast.
                                val connection = ofoDeviceConnection
                                if (connection == null) {
                                    handleError(IllegalStateException("No connection to lock"))
                                    return@subscribe
                                }
                                connection.writeCharacteristic(UUID.fromString(OFO_LOCK_COMMAND_CHARACTERISTIC_UUID), Hex.stringToBytes(OFO_LOCK_OPEN_COMMAND))
                                        .observeOn(AndroidSchedulers.mainThread())
                                        .subscribe({
                                            // The write emits the bytes that were written, which
                                            // are logged here; listeners hear onLockOpen once the
                                            // write succeeds, not when the lock confirms.
                                            Logger.writeOfoBleLog("Open lock command sended - ${String(it)}")
                                            isLockClosed = false
                                            bleLockEventListeners.forEach {
                                                it.onLockOpen()
                                            }
                                        }) { throwable ->
                                            handleError(throwable)
                                        }
                            },
                            { throwable ->
                                handleError(throwable)
                            }
                    )

        } else {
            establishConnectionToLock()
        }
    }

    /**
     * ofoDeviceConnection is set only after the connection is established, so the result stays
     * false during scanning and connecting.
     */
    private fun hasActiveConnection(): Boolean {
        return connectSubscription != null && !connectSubscription!!.isDisposed && ofoDeviceConnection != null
    }

    /**
     * Called while a scan or connection attempt is still in progress, this disposes both and
     * starts over, because hasActiveConnection is still false at that point.
     */
    fun establishConnectionToLock() {
        if (!hasActiveConnection()) {
            Logger.writeOfoBleLog("Establish new connection to lock")
            Log.d("LogAY", "Ofo Establish new connection to lock")
            disabled = false
            scanDisposable?.dispose()
            connectSubscription?.dispose()
            // The filter matches only ofoLockInfo.mac. Each result is delayed 1.5 s before it is
            // handled, and disposing the scan after the first result drops any later matches.
            scanDisposable = rxBleClient.scanBleDevices(
                    ScanSettings.Builder()
                            .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                            .build(),
                    ScanFilter.Builder()
                            .setDeviceAddress(ofoLockInfo.mac)
                            .build()
            )
                    .observeOn(AndroidSchedulers.mainThread())
                    .delay(1500, TimeUnit.MILLISECONDS)
                    .subscribe(
                            { scanResult ->
                                Logger.writeOfoBleLog("Device founded - $scanResult")
                                lockDevice = scanResult
                                // autoConnect false asks for a direct connection, which stays open
                                // while connectSubscription is subscribed.
                                connectSubscription = scanResult.bleDevice.establishConnection(false)
                                        .flatMap { connection ->
                                            Logger.writeOfoBleLog("Connection established")
                                            Logger.writeOfoBleLog("Setup notifications and write token")
                                            Logger.writeOfoBleLog("Ofo Connection established")
                                            Log.d("LogAY", "Ofo Sending Connection established ***")
                                            // Stored so that hasActiveConnection and openLock can
                                            // see and use the live connection.
                                            ofoDeviceConnection = connection
                                            ofoDeviceConnection!!.setupNotification(UUID.fromString(
                                                    OFO_LOCK_NOTIFICATION_CHARACTERISTIC_UUID))
                                        }
                                        .doOnNext { notificationObservable ->
                                            if (!disabled) {
                                                // The token is written only after setupNotification
                                                // has emitted, so the lock's "ok" reply arrives on a
                                                // notification that is already subscribed. After
                                                // disconnect() sets disabled, the token is not
                                                // written until a new connection is established.
                                                ofoDeviceConnection!!.writeCharacteristic(UUID.fromString(OFO_LOCK_COMMAND_CHARACTERISTIC_UUID), Hex.stringToBytes(this.ofoLockInfo.token))
                                                        .observeOn(AndroidSchedulers.mainThread())
                                                        .subscribe({
                                                            Logger.writeOfoBleLog("Token send - ${String(it)}")
                                                        }) { throwable ->
                                                            handleError(throwable)
                                                        }
                                            }
                                        }
                                        .flatMap { notificationObservable -> notificationObservable }
                                        .doOnError { throwable ->
                                            locationObserver?.dispose()
                                        }
                                        .retryWhen { throwable ->
                                            throwable
                                                    .delay(10, TimeUnit.SECONDS)
                                                    .flatMap { if (it is BleDisconnectedException) Observable.just(it) else Observable.error<Throwable>(it) }
                                        }
                                        .observeOn(AndroidSchedulers.mainThread())
                                        .subscribe(
                                                { bytes ->
                                                    Logger.writeOfoBleLog("On notification - ${String(bytes)}")
                                                    Log.d("LogAY", "Ofo On notification - ${String(bytes)}")

                                                    // Each notification disposes the running timer and
                                                    // starts a new one, so reports restart from zero.
                                                    // With lockUpdatePeriod at 10, a notification at t=0
                                                    // gives reports at 10 s, 20 s and so on. If a
                                                    // response then sets 30, the running timer keeps 10
                                                    // until the next notification rebuilds it with 30.
                                                    locationObserver?.dispose()
                                                    // lockUpdatePeriod is read once here, so a new value
                                                    // from a response takes effect only on the next
                                                    // rebuild.
                                                    val periodicalSending = Observable.interval(lockUpdatePeriod.toLong(), TimeUnit.SECONDS)
                                                            .addSchedulers()
                                                            .flatMap {
                                                                Log.d("LogAY", "Ofo Sending Status ***")
                                                                // isLockClosed and the location are read at each
                                                                // tick, so every report carries the current state.
                                                                // The retry below resubscribes after any failure,
                                                                // which restarts the interval from zero.
                                                                OfoLockRepositoryProvider.instance.sendStatus(1, vehicleNumber, isLockClosed, coordinates = locationRepository.getCurrentLocation()).toObservable()
                                                            }
                                                            .retry()
                                                    locationObserver = periodicalSending
                                                            .subscribe(
                                                                    { response ->
                                                                        lockUpdatePeriod = response.syncPeriodActiveSec
                                                                    },
                                                                    { throwable ->
                                                                        handleError(throwable)
                                                                    }
                                                            )
                                                    // Kotlin's String(ByteArray) decodes the payload as
                                                    // UTF-8 before it is compared.
                                                    when (String(bytes)) {
                                                        NOTIFICATION_TOKEN_ACCEPTED -> {
                                                            Log.d("LogAY", "Ofo NOTIFICATION_TOKEN_ACCEPTED")
                                                            bleLockEventListeners.forEach {
                                                                // A successful token write shows up here as the
                                                                // lock's reply, not at the write callback above.
                                                                it.onConnectionReady()
                                                            }
                                                        }
                                                        NOTIFICATION_LOCK_CLOSED -> {
                                                            Logger.writeOfoBleLog("Notification received - Lock closed")
                                                            Log.d("LogAY", "Ofo NOTIFICATION_LOCK_CLOSED")

                                                            // Set before the report so the server receives the
                                                            // closed state. onLockClosed fires only after the
                                                            // server accepts it; if sendStatus fails, listeners
                                                            // get onError instead.
                                                            isLockClosed = true
                                                            val location = locationRepository.getCurrentLocation()
                                                            OfoLockRepositoryProvider.instance.sendStatus(1, vehicleNumber, isLockClosed, coordinates = location).addSchedulers()
                                                                    .subscribe(
                                                                            { response ->
                                                                                lockUpdatePeriod = response.syncPeriodActiveSec
                                                                                bleLockEventListeners.forEach {
                                                                                    it.onLockClosed()
                                                                                }
                                                                            },
                                                                            { throwable ->
                                                                                handleError(throwable)
                                                                            }
                                                                    )
                                                        }
                                                        else -> {
                                                            Logger.writeOfoBleLog("Undefined notification received - ${String(bytes)}")
                                                        }
                                                    }
                                                },
                                                { throwable ->
                                                    handleError(throwable)
                                                }
                                        )
                                // Stops the scan once a matching device has been handed to the
                                // connection chain.
                                scanDisposable?.dispose()
                            },
                            { throwable ->
                                handleError(throwable)
                            })
        } else {
            // When already connected, no token is written again and every registered listener is
            // told the connection is ready, including listeners that were told before.
            bleLockEventListeners.forEach {
                it.onConnectionReady()
            }
        }
    }

    /**
     * Registering always triggers establishConnectionToLock, so each call either starts a
     * connection or sends onConnectionReady to all listeners.
     */
    fun listenEvents(listener: OfoBleLockEventListener) {
        Log.d("LogAY", "Ofo Controller Listener ...")
        bleLockEventListeners.add(listener)
        establishConnectionToLock()
    }

    fun removeListener(listener: OfoBleLockEventListener) {
        bleLockEventListeners.remove(listener)
    }

    /**
     * Clears every listener and sets disabled until a new connection is established, which
     * sends the token again.
     */
    fun disconnect() {
        // Each disposable is nulled after it is disposed, so hasActiveConnection turns false and a
        // later establishConnectionToLock starts a fresh scan.
        scanDisposable?.dispose()
        scanDisposable = null
        locationObserver?.dispose()
        locationObserver = null
        // Disposing this subscription ends the connection and the notification stream, and with
        // them the retry-on-disconnect loop.
        connectSubscription?.dispose()
        connectSubscription = null
        lockDevice = null
        ofoDeviceConnection = null
        disabled = true
        // Listeners removed here get no further callbacks; callers must register again through
        // listenEvents.
        bleLockEventListeners.clear()

        Logger.writeOfoBleLog("Disconnect from lock")
    }

    /**
     * Every failure path routes here, whether scan, connection, write or status report. Each
     * listener is told first, then the message is logged and the throwable is sent to analytics
     * under this class's simple name.
     */
    private fun handleError(throwable: Throwable) {
        bleLockEventListeners.forEach {
            it.onError()
        }
        Logger.writeOfoBleLog("ERROR ${throwable.message}")
        AnalyticServiceProvider.instance.logError(tag = this.javaClass.simpleName, error = throwable)
    }

    companion object {

        /**
         * Single shared controller, held for the life of the process until getInstance replaces
         * it.
         */
        private var instance: OfoBleControllerEnterVehicle? = null

        /**
         * The controller is built on the first call and rebuilt when the vehicle number or lock
         * info differs. Otherwise later calls return that same object.
         */
        fun getInstance(vehicleNumber: String, ofoLockInfo: OfoLockInfoResponse): OfoBleControllerEnterVehicle {
            // Only vehicleNumber, mac and token are compared; when all three match, the existing
            // object keeps its stored ofoLockInfo even if other fields of the new one differ.
            if (instance == null || instance!!.vehicleNumber != vehicleNumber || instance!!.ofoLockInfo.mac != ofoLockInfo.mac || instance!!.ofoLockInfo.token != ofoLockInfo.token) {
                // The old controller is disconnected first, so its scan, connection and timer are
                // released and its listeners dropped before it is replaced.
                instance?.disconnect()
                instance = OfoBleControllerEnterVehicle(vehicleNumber, ofoLockInfo)
            }
            return instance!!
        }

    }
}
