/*
 * Drives a Bluetooth LE lock for one vehicle through RxAndroidBle and reports its state to a
 * server through the lock repository. The shared instance from getInstance scans for the lock's
 * MAC address and connects. It then subscribes to the notification characteristic and writes the
 * token to the command characteristic. The notifications that follow tell listeners that the
 * connection is ready or that the lock has closed. openLock first posts a status and only then
 * writes the open command. While notifications arrive, a timer posts the closed flag and the
 * current location on a period the server returns; disconnect tears down the scan, the connection
 * and that timer.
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

class OfoBleController(vehicleNumber: String, ofoLockInfo: OfoLockInfoResponse) {

    companion object {

        /**
         * One controller for the whole process; a different lock replaces it rather than changing
         * it.
         */
        private var instance: OfoBleController? = null

        /**
         * The controller is built on the first call and rebuilt, after disconnecting the old one,
         * when the vehicle number or lock info differs. Otherwise later calls return that same
         * object.
         */
        fun getInstance(vehicleNumber: String, ofoLockInfo: OfoLockInfoResponse): OfoBleController {
            // Only mac and token of the lock info are compared, so a response that differs in
            // other fields keeps the old controller and its stored ofoLockInfo.
            if (instance == null || instance!!.vehicleNumber != vehicleNumber || instance!!.ofoLockInfo.mac != ofoLockInfo.mac || instance!!.ofoLockInfo.token != ofoLockInfo.token) {
                // Disconnecting first stops the old instance's scan, connection and status timer
                // and empties its listener set before the new instance exists.
                instance?.disconnect()
                instance = OfoBleController(vehicleNumber, ofoLockInfo)
            }
            return instance!!
        }
    }

    private val OFO_LOCK_BASE_CHARACTERISTIC_UUID_PATTERN = "8956%d-B5A3-F393-E0A9-E50E24DCCA9E"
    internal val OFO_LOCK_NOTIFICATION_CHARACTERISTIC_UUID = "89560003-B5A3-F393-E0A9-E50E24DCCA9E"
    /**
     * Both the token and the open command are written to this same characteristic.
     */
    internal val OFO_LOCK_COMMAND_CHARACTERISTIC_UUID = "89560002-B5A3-F393-E0A9-E50E24DCCA9E"
    /**
     * Notification payloads are turned into Strings and compared against these two values in
     * establishConnectionToLock.
     */
    internal val NOTIFICATION_TOKEN_ACCEPTED = "ok"
    internal val NOTIFICATION_LOCK_CLOSED = "J"
    /**
     * Hex text, turned into raw bytes by Hex.stringToBytes before each write.
     */
    internal val OFO_LOCK_OPEN_COMMAND = "2B4A7C"

    internal val locationRepository = LocationRepositoryProvider.instance

    private val vehicleNumber = vehicleNumber

    private var ofoLockInfo = ofoLockInfo

    private val rxBleClient = RxBleClient.create(App.context)

    private var scanDisposable: Disposable? = null

    private var connectSubscription: Disposable? = null

    private var ofoDeviceConnection: RxBleConnection? = null

    private var locationObserver: Disposable? = null

    private var lockDevice: ScanResult? = null

    /**
     * Set to false once the open command is written and to true on the lock-closed notification;
     * the periodic status posts send this value.
     */
    private var isLockClosed = false

    /**
     * Set by disconnect() and cleared when a new connection is started, so until then this
     * instance does not write the token on connection.
     */
    private var disabled = false

    /**
     * Seconds between periodic status posts, replaced by syncPeriodActiveSec from each status
     * response. It is read only when the timer is rebuilt on a notification: with 10 here and a
     * response of 30, the next notification starts a 30-second interval.
     */
    private var lockUpdatePeriod = 10

    /**
     * A set, so adding the same listener twice has no effect.
     */
    private val bleLockEventListeners = mutableSetOf<OfoBleLockEventListener>()

    /**
     * Needs a live connection. Without one it only starts connecting and sends no command, so the
     * caller must call again after onConnectionReady.
     */
    fun openLock() {
        Log.d("LogAY", "--- Ofo openLock()")

        if (hasActiveConnection()) {
            Log.d("LogAY", "--- Ofo is Connected, do openLock()")
            OfoLockRepositoryProvider.instance.sendStatus(
                1,
                vehicleNumber,
                false,
                null,
                locationRepository.getCurrentLocation()
            )
                .addSchedulers()
                .subscribe({
                    // The server period is stored before the command is written, even if the write
                    // later fails.
                    lockUpdatePeriod = it.syncPeriodActiveSec
                    // Отправляем Lock Команду Open
                    ofoDeviceConnection!!.writeCharacteristic(
                        UUID.fromString(OFO_LOCK_COMMAND_CHARACTERISTIC_UUID),   // "89560002-B5A3-F393-E0A9-E50E24DCCA9E"
                        Hex.stringToBytes(OFO_LOCK_OPEN_COMMAND)   // "2B4A7C"
                    )
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({
                            Logger.writeOfoBleLog("Open lock command sended - ${String(it)}")
                            Log.d("LogAY", "--- Ofo Open lock command sended X1")
                            // После Lock Команды Open ждем Lock Notification Close
                            isLockClosed = false
                            for (item in bleLockEventListeners) {
                                item.onLockOpen()
                            }
                        }, ::handleError)
                }, ::handleError)
        } else {
            establishConnectionToLock()
        }
    }

    /**
     * Writes the open command with no status post and no listener events. It does nothing when not
     * connected, and a failed write reaches no listener.
     */
    fun openLockSimple () {
        if (hasActiveConnection()) {
            Log.d("LogAY", "--- Ofo openLockSimple()")
            ofoDeviceConnection!!.writeCharacteristic(
                UUID.fromString(OFO_LOCK_COMMAND_CHARACTERISTIC_UUID),    // "89560002-B5A3-F393-E0A9-E50E24DCCA9E"
                Hex.stringToBytes(OFO_LOCK_OPEN_COMMAND)   // "2B4A7C"
            )
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    Log.d("LogAY", "--- Ofo Open lock command sended X2")
                }, {})
        }
    }

    fun establishConnectionToLock() {
        if (!hasActiveConnection()) {
            Logger.writeOfoBleLog("Establish new connection to lock")
            Log.d("LogAY", "Ofo Establish new connection to lock")
            // Re-enables the token write that disconnect turned off.
            disabled = false

            // Dropping any earlier scan and connection attempt keeps only one attempt running.
            scanDisposable?.dispose()
            connectSubscription?.dispose()
            // Scans only for the lock's MAC in low-latency mode. Each match is delayed 1500 ms and
            // then handled on the main thread.
            scanDisposable = rxBleClient.scanBleDevices(
                ScanSettings.Builder().setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(),
                ScanFilter.Builder().setDeviceAddress(ofoLockInfo.mac).build()
            )
                .delay(1500, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    Logger.writeOfoBleLog("Device founded - $it")
                    lockDevice = it

                    // The argument true asks for an auto-connect connection.
                    val connectionObservable = it.bleDevice.establishConnection(true)
                        .flatMap {
                            Logger.writeOfoBleLog("Connection established")
                            Logger.writeOfoBleLog("Setup notifications and write token")
                            Logger.writeOfoBleLog("Ofo Connection established")
                            Log.d("LogAY", "Ofo Connection established, Setup Notification ***")
                            // Stored only once the link is up, so hasActiveConnection stays false
                            // while scanning or connecting.
                            ofoDeviceConnection = it
                            it.setupNotification(UUID.fromString(OFO_LOCK_NOTIFICATION_CHARACTERISTIC_UUID)) // "89560003-B5A3-F393-E0A9-E50E24DCCA9E"
                        }
                        .doOnNext {
                            // Отправляем Token в Ofo BLE
                            if (!disabled) {
                                // doOnNext runs once per setupNotification emission, so the token
                                // is written once for each connection, including each reconnect
                                // after a retry.
                                ofoDeviceConnection!!.writeCharacteristic(
                                    UUID.fromString(OFO_LOCK_COMMAND_CHARACTERISTIC_UUID),  // "89560002-B5A3-F393-E0A9-E50E24DCCA9E"
                                    Hex.stringToBytes(ofoLockInfo.token)
                                )
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe({
                                        Logger.writeOfoBleLog("Token send")
                                    }, ::handleError)
                            }
                        }
                        .flatMap { it }
                        .doOnError {
                            // The status timer stops before a retry or a final error, and the next
                            // notification restarts it.
                            locationObserver?.dispose()
                        }
                        .retryWhen {
                            // On BleDisconnectedException it waits 10 seconds and resubscribes,
                            // which reconnects, sets up notifications again and rewrites the
                            // token. Any other error ends the stream and goes to handleError.
                            it.flatMap { throwable ->
                                if (throwable is BleDisconnectedException) Observable.timer(10, TimeUnit.SECONDS)
                                else Observable.error<Long>(throwable)
                            }
                        }.observeOn(AndroidSchedulers.mainThread())

                    connectSubscription = connectionObservable
                        .subscribe({
                            Logger.writeOfoBleLog("On notification - ${String(it)}")
                            Log.d("LogAY", "88888888888 Ofo On notification - ${String(it)}")
                            // Every notification restarts the timer, so the first periodic post
                            // comes lockUpdatePeriod seconds after the latest notification.
                            locationObserver?.dispose()

                            locationObserver =
                                Observable.interval(lockUpdatePeriod.toLong(), TimeUnit.SECONDS)
                                    .addSchedulers()
                                    .flatMap {
                                        Log.d("LogAY", "888888888888  Ofo Sending Status ***")
                                        OfoLockRepositoryProvider.instance
                                            .sendStatus(
                                                1,
                                                vehicleNumber,
                                                isLockClosed,
                                                null,
                                                locationRepository.getCurrentLocation()
                                            ).toObservable()
                                    }
                                    .retry()
                                    .subscribe({
                                        lockUpdatePeriod = it.syncPeriodActiveSec
                                    }, ::handleError)

                            // Bytes are decoded with the platform default charset before being
                            // matched.
                            when (String(it)) {
                                NOTIFICATION_TOKEN_ACCEPTED -> {
                                    Log.d("LogAY", "888888888888888  Ofo NOTIFICATION_TOKEN_ACCEPTED")
                                    for (item in bleLockEventListeners) {
                                        item.onConnectionReady()
                                    }
                                }
                                NOTIFICATION_LOCK_CLOSED -> {
                                    Logger.writeOfoBleLog("88888888888888888 Notification received - Lock closed")
                                    Log.d("LogAY", "8888888888 Ofo NOTIFICATION_LOCK_CLOSED  SEND STATUS UNLOCKED")

                                    // Set before the post so that both this post and later
                                    // periodic posts report the lock as closed.
                                    isLockClosed = true
                                    OfoLockRepositoryProvider
                                        .instance.sendStatus(1, vehicleNumber, isLockClosed, null, locationRepository.getCurrentLocation())
                                        .addSchedulers()
                                        .subscribe({
                                            // Listeners hear onLockClosed only after the server
                                            // accepts the status; if the post fails they get
                                            // onError instead.
                                            lockUpdatePeriod = it.syncPeriodActiveSec
                                            for (item in bleLockEventListeners) {
                                                item.onLockClosed()
                                            }
                                        }, ::handleError)
                                }
                                else -> Logger.writeOfoBleLog("Undefined notification received - ${String(it)}")
                            }
                        }, ::handleError)

                    // Scanning stops once the first match is handled; the connection lives on in
                    // connectSubscription.
                    scanDisposable?.dispose()
                }, ::handleError)
        } else {
            // Already connected, so every listener is told at once without a new handshake.
            for (item in bleLockEventListeners) {
                item.onConnectionReady()
            }
        }
    }

    private fun hasActiveConnection(): Boolean {
        // True only while the connection stream is subscribed and a connection object has been
        // stored.
        return connectSubscription != null && !connectSubscription!!.isDisposed && ofoDeviceConnection != null
    }

    fun listenEvents(listener: OfoBleLockEventListener) {
        Log.d("LogAY", "*******************************  Ofo Controller Listener ...")
        bleLockEventListeners.add(listener)
        // Even when already connected this notifies every listener, not just the one just added.
        establishConnectionToLock()
    }

    fun removeListener(listener: OfoBleLockEventListener) {
        bleLockEventListeners.remove(listener)
    }

    /**
     * Clearing the fields makes hasActiveConnection false, so a later openLock or listenEvents
     * starts a fresh scan.
     */
    fun disconnect() {
        scanDisposable?.dispose()
        scanDisposable = null
        locationObserver?.dispose()
        locationObserver = null
        connectSubscription?.dispose()
        connectSubscription = null
        lockDevice = null
        ofoDeviceConnection = null
        // Blocks the token write on this instance until establishConnectionToLock runs again.
        disabled = true
        // Listeners must register again with listenEvents after a disconnect.
        bleLockEventListeners.clear()
        Logger.writeOfoBleLog("Disconnect from lock")
    }

    /**
     * Every listener gets onError for any failure in the scan, the connection, a write or a status
     * post; the error is also logged and sent to analytics.
     */
    private fun handleError(error: Throwable) {
        for (item in bleLockEventListeners) {
            item.onError()
        }
        Logger.writeOfoBleLog("LogAY ${error.message}")
        AnalyticServiceProvider.instance.logError(tag = javaClass.simpleName, error = error)
    }

    /**
     * Callbacks arrive on the main thread, except onError from the periodic status timer, which
     * runs on whatever thread addSchedulers delivers on.
     */
    interface OfoBleLockEventListener {
        fun onConnectionReady()

        fun onLockClosed()

        fun onLockOpen()

        fun onError()
    }
}
