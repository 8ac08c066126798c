/*
 * Drives one Bluetooth LE lock for one vehicle. It scans for the lock by the MAC in the lock info,
 * keeps one shared connection open, and subscribes to notifications on one characteristic. After
 * notifications are set up it writes the token to the command characteristic, and the lock's
 * replies drive callbacks to the registered listeners. Alongside, a timer reports lock state and
 * location to the repository, and an adapter-state receiver resets everything when Bluetooth turns
 * off and rescans when it turns on. listenEvents starts the whole chain, the open methods need a
 * connected device, and disconnect undoes all of it and drops every listener.
 */
package ru.altavan.app.ofoBleLockController

import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.util.Log

import com.jakewharton.rx.ReplayingShare
import com.polidea.rxandroidble2.RxBleClient
import com.polidea.rxandroidble2.RxBleConnection
import com.polidea.rxandroidble2.RxBleDevice
import com.polidea.rxandroidble2.scan.ScanFilter
import com.polidea.rxandroidble2.scan.ScanResult
import com.polidea.rxandroidble2.scan.ScanSettings

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.subjects.PublishSubject

import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit

import ru.altavan.app.App
import ru.altavan.app.addSchedulers
import ru.altavan.app.data.api.model.OfoLockInfoResponse
import ru.altavan.app.data.repository.LocationRepository
import ru.altavan.app.data.repository.LocationRepositoryProvider
import ru.altavan.app.data.repository.OfoLockRepositoryProvider2

class OfoBleController2(
        private val vehicleNumber: String,
        private var ofoLockInfo: OfoLockInfoResponse
) {
    private val OFO_LOCK_BASE_CHARACTERISTIC_UUID_PATTERN = "8956%d-B5A3-F393-E0A9-E50E24DCCA9E"
    private val OFO_LOCK_COMMAND_CHARACTERISTIC_UUID: UUID = UUID.fromString("89560002-B5A3-F393-E0A9-E50E24DCCA9E")
    private val OFO_LOCK_NOTIFICATION_CHARACTERISTIC_UUID: UUID = UUID.fromString("89560003-B5A3-F393-E0A9-E50E24DCCA9E")
    /**
     * Compared as exact text against each notification after UTF-8 decoding; "ok" marks the token
     * as accepted and "J" marks the lock as closed.
     */
    private val NOTIFICATION_TOKEN_ACCEPTED = "ok"
    private val NOTIFICATION_LOCK_CLOSED = "J"
    private val OFO_LOCK_OPEN_COMMAND = "2B4A7C"

    /**
     * Emitting here ends connectionObservable through takeUntil, which releases the BLE connection
     * held by establishConnection.
     */
    private val disconnectTriggerSubject = PublishSubject.create<Unit>()
    /**
     * Holds the connection-keeping and notification subscriptions; it is emptied with clear() so
     * the same container can take the next connection's subscriptions.
     */
    private val connectionDisposable = CompositeDisposable()
    private val locationRepository: LocationRepository = LocationRepositoryProvider.instance

    /**
     * Both lateinit fields are set only in onScanFinished, so reading them before the first scan
     * result throws; restartStatusSending checks isInitialized for that reason.
     */
    private lateinit var bleDevice: RxBleDevice
    private lateinit var connectionObservable: Observable<RxBleConnection>

    private val rxBleClient: RxBleClient = RxBleClient.create(App.context)

    //vars
    private var disconnectTrigger = false
    private var bluetoothReceiverRegistered = false
    private var scanDisposable: Disposable? = null
    private var stateDisposable: Disposable? = null
    /**
     * True once the scan has found the lock; listenEvents uses it to choose between starting a
     * scan and resending the token. It is reset when the adapter goes off and in disconnect.
     */
    private var ScanResultReady = false
    /**
     * Stops notifications from being registered twice on one connection; it is reset whenever a
     * new connection is subscribed or a disconnect is requested.
     */
    var notificationSetedUp = false
    /**
     * True only after the lock has answered the token with "ok"; any connection state other than
     * CONNECTED clears it.
     */
    var deviceReady = false
    /**
     * Seconds between periodic status reports. Each status response overwrites it with
     * syncPeriodActiveSec, but a running interval keeps the period it was started with. For
     * example, if the server returns 30 while the timer runs at 10, ticks stay at 10 seconds until
     * restartStatusSending is called again.
     */
    private var lockUpdatePeriod = 10

    /**
     * Last known lock state sent with every periodic report: set true on the "J" notification and
     * false only after an open command has been written.
     */
    private var isLockClosed = false
    private var locationObserver: Disposable? = null

    /**
     * A set, so adding the same listener twice still calls it once per event.
     */
    private val ofoBleEventListener = mutableSetOf<OfoBleEventListener>()
    /**
     * Set by startScan and cleared when the token is accepted, in handleError and in disconnect;
     * while set, listenEvents will not start a second scan.
     */
    private var initialisationInProgress = false

    /**
     * onConnectionReady follows an accepted token; onLockClosed and onLockOpen are called only
     * after the matching server report or BLE write has succeeded; onError covers scan, write,
     * server and not-connected failures.
     */
    interface OfoBleEventListener {
        fun onConnectionReady()
        fun onLockOpen()
        fun onLockClosed()
        fun onError()
    }

    /**
     * A missing EXTRA_STATE is read as STATE_OFF. Turning off and off both mark the device as not
     * ready and set disconnectTrigger, so a DISCONNECTED state that follows is not treated as a
     * drop to reconnect from; turning on starts a fresh scan.
     */
    private val adapterStateChangeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            Log.d("LogAY", "onReceive for action: ${intent.action}")

            when (intent.action) {
                BluetoothAdapter.ACTION_STATE_CHANGED -> {

                    val state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF)
                    if (state == BluetoothAdapter.STATE_TURNING_ON) {
                        Log.i("LogAY", "BT Adapter is TURNING ON")
                    }
                    if (state == BluetoothAdapter.STATE_TURNING_OFF) {
                        Log.i("LogAY", "BT Adapter is TURNING OFF")
                        this@OfoBleController2.deviceReady = false
                        this@OfoBleController2.disconnectTrigger = true
                        this@OfoBleController2.ScanResultReady = false
                        this@OfoBleController2.stateDisposable?.dispose()
                        // clear() rather than dispose() keeps the composite usable for the
                        // connection made after the adapter comes back on.
                        this@OfoBleController2.connectionDisposable.clear()
                    }
                    if (state == BluetoothAdapter.STATE_OFF) {
                        Log.i("LogAY", "BT Adapter is OFF")
                        this@OfoBleController2.deviceReady = false
                        this@OfoBleController2.disconnectTrigger = true
                        this@OfoBleController2.ScanResultReady = false
                        this@OfoBleController2.stateDisposable?.dispose()
                        this@OfoBleController2.connectionDisposable.clear()
                    }
                    if (state == BluetoothAdapter.STATE_ON) {
                        Log.i("LogAY", "BT Adapter is ON")
                        this@OfoBleController2.startScan()
                    }
                }
            }
        }
    }

    private fun isConnected(device: RxBleDevice): Boolean {
        return device.connectionState == RxBleConnection.RxBleConnectionState.CONNECTED
    }

    /**
     * Relies on disposeScan setting the field back to null; a disposed but non-null disposable
     * would still count as scanning.
     */
    private fun isScanning() = scanDisposable != null

    /**
     * Any earlier scan is disposed first, so only one runs at a time. If the lock is not seen
     * within 30 seconds, the timeout error goes to handleError, which lets a later listenEvents
     * scan again. onNext calls onScanFinished, and that disposes the scan, so only the first match
     * is used; doFinally nulls the field after an error or a disposal.
     */
    fun startScan() {
        initialisationInProgress = true
        Log.d("LogAY", "Start Scan ...")
        scanDisposable?.dispose()
        scanDisposable = scanBleDevices().timeout(30, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally { disposeScan() }
                .subscribeBy(
                        onError = {
                            Log.d("LogAY", "Scan Error")
                            handleError(it)
                        },
                        onNext = {
                            Log.d("LogAY", "Finded -" + it.bleDevice.name + "- " + it.bleDevice.macAddress)
                            onScanFinished(it.bleDevice.macAddress)
                        }
                )
    }

    /**
     * Low-latency mode with all-matches callbacks, filtered to the single MAC from ofoLockInfo, so
     * every result is the target lock.
     */
    private fun scanBleDevices(): Observable<ScanResult> {
        val scanSettings = ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                .build()

        val filter: ScanFilter = ScanFilter.Builder()
                .setDeviceAddress(ofoLockInfo.mac)
                .build()

        return rxBleClient.scanBleDevices(scanSettings, filter)
    }

    /**
     * The order matters here. The device and its shared connection observable must exist before
     * connectToggleOn subscribes to it. The state subscription comes last, and its CONNECTED event
     * is what starts notification setup and the token write.
     */
    private fun onScanFinished(mac: String) {
        Log.d("LogAY", "Stop Scan $mac")
        ScanResultReady = true

        disposeScan()

        bleDevice = rxBleClient.getBleDevice(mac)
        connectionObservable = prepareConnectionObservable()

        connectToggleOn()

        //Connection state change
        stateDisposable = bleDevice.observeConnectionStateChanges()
                .addSchedulers()
                .subscribe {
                    this.onConnectionStateChange(it)
                }
    }

    private fun disposeScan() {
        scanDisposable?.dispose()
        scanDisposable = null
        Log.d("LogAY", "*** Scan Disposed ***")
    }

    /**
     * autoConnect false asks for a direct connection attempt. ReplayingShare keeps one underlying
     * connection and hands the latest RxBleConnection to every later subscriber (token writes,
     * open commands, notification setup) instead of opening another; takeUntil lets
     * triggerDisconnect end it.
     */
    private fun prepareConnectionObservable(): Observable<RxBleConnection> {
        return bleDevice.establishConnection(false) // <-- autoConnect flag
                .takeUntil(disconnectTriggerSubject)
                .compose(ReplayingShare.instance())
    }

    /**
     * This subscription only keeps the shared connection alive, so its success callbacks are
     * empty. doOnSubscribe resets the flags, so the new connection repeats notification setup and
     * the token write; the 500 ms delay applies to each emitted connection.
     */
    private fun connectToggleOn() {
        if (!isConnected(bleDevice)) {
            val disposable =
                    connectionObservable
                            .delay(500, TimeUnit.MILLISECONDS)
                            .doOnSubscribe {
                                Log.d("LogAY", "Connecting")
                                this@OfoBleController2.disconnectTrigger = false
                                this.notificationSetedUp = false
                                this.deviceReady = false
                            }
                            .addSchedulers()
                            .subscribe(
                                    { },
                                    { this@OfoBleController2.onConnectionFailure(it) },
                                    { }
                            )

            this.connectionDisposable.add(disposable)
        }
    }

    /**
     * disconnectTrigger is set before the subject emits, so the DISCONNECTED state that results is
     * taken as requested and not answered with a reconnect.
     */
    private fun triggerDisconnect() {
        this.notificationSetedUp = false
        this.deviceReady = false
        disconnectTrigger = true
        disconnectTriggerSubject.onNext(Unit)
    }

    private fun onConnectionStateChange(newState: RxBleConnection.RxBleConnectionState) {
        Log.d("LogAY", "Connection new State: $newState")
        Log.d("LogAY", "Connection new State trigger: $disconnectTrigger")

        // States are compared by enum name; CONNECTED starts notification setup once per
        // connection, and every other state marks the device as not ready.
        if (newState.name == "CONNECTED") {
            Log.d("LogAY", "CONNECTED")
            if (!this.notificationSetedUp) {
                setupNotifycation()
            }
        } else {
            this.deviceReady = false
            Log.d("LogAY", "---- set Device not ready ----")
        }

        // The flag is used up by one DISCONNECTED: a requested disconnect just clears it, while an
        // unrequested drop subscribes to the same connection observable again.
        if (newState.name == "DISCONNECTED") {
            if (disconnectTrigger) {
                disconnectTrigger = false
            } else {
                connectToggleOn()
            }
        }
    }

    private fun onConnectionFailure(throwable: Throwable) {
        Log.d("LogAY", "Connection error: $throwable")
    }

    /**
     * The first flatMap yields the notification stream once setup is done. doOnNext writes the
     * token only after that point, so the lock's "ok" reply cannot arrive before anyone is
     * listening. The second flatMap flattens the stream into single notification payloads.
     */
    private fun setupNotifycation() {
        if (isConnected(bleDevice)) {
            val disposable =
                    connectionObservable
                            .flatMap { it.setupNotification(OFO_LOCK_NOTIFICATION_CHARACTERISTIC_UUID) }
                            .doOnNext {
                                Log.d("LogAY", "Notifications registered OK")
                                notificationSetedUp = true
                                tokenWrite()
                            }
                            .flatMap { it }
                            .addSchedulers()
                            .subscribe(
                                    { this@OfoBleController2.onNotificationReceived(it) },
                                    { this@OfoBleController2.onNotificationSetupFailure(it) }
                            )

            connectionDisposable.add(disposable)
        }
    }

    private fun onNotificationSetupFailure(throwable: Throwable) {
        Log.d("LogAY", "Notifications error: $throwable")
    }

    /**
     * Payloads other than the two known texts are only logged. The closed case calls listeners
     * only after the server has accepted the closed status, and a server error goes to
     * handleError.
     */
    private fun onNotificationReceived(bs: ByteArray) {
        Log.d("LogAY", "Notification RCV: ${BytesToHexString(bs)}")

        var notificationTxt = bs.toString(Charsets.UTF_8)
        if (notificationTxt == this.NOTIFICATION_TOKEN_ACCEPTED) {
            Log.d("LogAY", "Ofo 2 NOTIFICATION_TOKEN_ACCEPTED")
            this.deviceReady = true
            this.initialisationInProgress = false
            for (listener in ofoBleEventListener) {
                listener.onConnectionReady()
            }
        } else {
            if (notificationTxt == this.NOTIFICATION_LOCK_CLOSED) {

                Log.d("LogAY", "Ofo 2 NOTIFICATION_LOCK_CLOSED & SEND STATUS LOCKED")

                isLockClosed = true

                // The timer is restarted so the next periodic report counts from this event and
                // already carries isLockClosed as true.
                restartStatusSending()

                OfoLockRepositoryProvider2.instance
                        .sendStatus(1, vehicleNumber, true, null ,locationRepository.getCurrentLocation())
                        .addSchedulers()
                        .subscribe(
                                { response ->
                                    lockUpdatePeriod = response.syncPeriodActiveSec

                                    for (listener in ofoBleEventListener) {
                                        listener.onLockClosed()
                                    }
                                },
                                { this@OfoBleController2.handleError(it) }
                        )

            }
        }
    }

    /**
     * The server report comes first and passes false where the periodic report passes
     * isLockClosed. The BLE write is attempted only after the server responds. A server error
     * skips the write, and a dropped connection calls onError on listeners. isLockClosed changes
     * only when the write succeeds.
     */
    fun openLock() {
        Log.d("LogAY", "OFO 2 do OpenLock")
        val cmd = byteArrayFromHexString(OFO_LOCK_OPEN_COMMAND)

        restartStatusSending()

        OfoLockRepositoryProvider2.instance
                .sendStatus(1, vehicleNumber, false, null ,locationRepository.getCurrentLocation())
                .addSchedulers()
                .subscribe(
                        { response ->
                            lockUpdatePeriod = response.syncPeriodActiveSec

                            // firstOrError takes the connection ReplayingShare currently holds and
                            // ends after the single write, so the shared connection stays open.
                            if (isConnected(bleDevice)) {
                                connectionObservable
                                        .firstOrError()
                                        .flatMap { it.writeCharacteristic(OFO_LOCK_COMMAND_CHARACTERISTIC_UUID, cmd) }
                                        .observeOn(AndroidSchedulers.mainThread())
                                        .subscribe(
                                                {
                                                    Log.d("LogAY", "Write Open OK")
                                                    isLockClosed = false

                                                    for (listener in ofoBleEventListener) {
                                                        listener.onLockOpen()
                                                    }
                                                },
                                                {
                                                    Log.d("LogAY", "Write Open ERROR: $it")
                                                    this@OfoBleController2.handleError(it)
                                                }
                                        )
                            } else {
                                Log.d("LogAY", "Device disconnected ERROR")
                                for (listener in ofoBleEventListener) {
                                    listener.onError()
                                }
                            }
                        },
                        { this@OfoBleController2.handleError(it) }
                )
    }

    /**
     * The same command write as openLock, but with no server report, no listener callbacks and no
     * change to isLockClosed; errors are only logged.
     */
    fun simpleOpenLock() {
        Log.d("LogAY", "OFO 2 do Simple OpenLock")
        val cmd = byteArrayFromHexString(OFO_LOCK_OPEN_COMMAND)

        if (isConnected(bleDevice)) {
            connectionObservable
                    .firstOrError()
                    .flatMap { it.writeCharacteristic(OFO_LOCK_COMMAND_CHARACTERISTIC_UUID, cmd) }
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            {
                                Log.d("LogAY", "simple Write Open OK")
                            },
                            {
                                Log.d("LogAY", "simple Write Open ERROR: $it")
                            }
                    )
        } else {
            Log.d("LogAY", "Device disconnected ...")
        }
    }

    /**
     * The token is stored as a hex string and converted to bytes. Its acceptance arrives later as
     * an "ok" notification, not in this callback, and nothing is written if the device is not
     * connected.
     */
    private fun tokenWrite() {
        //Отправка токена
        val cmd = byteArrayFromHexString(ofoLockInfo.token)
        Log.d("LogAY", "OFO 2 Write Token")
        if (isConnected(bleDevice)) {
            connectionObservable
                    .firstOrError()
                    .flatMap { it.writeCharacteristic(OFO_LOCK_COMMAND_CHARACTERISTIC_UUID, cmd) } // <-- Characteristic UUID here
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            {
                                Log.d("LogAY", "Write Token OK")
                            },
                            {
                                Log.d("LogAY", "Write Token ERROR: $it")
                                this@OfoBleController2.handleError(it)
                            }
                    )
        }
    }

    /**
     * A null listener is allowed, so a caller can start the chain without subscribing. There are
     * four cases: with no scan result and no scan running, a scan starts; while a scan runs,
     * nothing starts; when the device is found and ready, the token is written again, and an "ok"
     * reply then calls onConnectionReady on every listener, the new one included; when found but
     * not ready, it waits for the pending setup. The status timer is restarted in every case.
     */
    fun listenEvents(listener: OfoBleEventListener?) {
        Log.d("LogAY", "Listener add")

        if (!bluetoothReceiverRegistered) {
            App.context.registerReceiver(adapterStateChangeReceiver, IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED))
            bluetoothReceiverRegistered = true
        }

        listener?.let { ofoBleEventListener.add(it) }

        if (!ScanResultReady) {
            if (!initialisationInProgress) {
                startScan()
            } else {
                Log.d("LogAY", "Start Scan Blocked - initialisation In Progress")
            }
        } else {
            if (deviceReady) {
                Log.d("LogAY", "Device is ready, Send OnConnectionReady ?")

                //Отправка токена
                val cmd = byteArrayFromHexString(ofoLockInfo.token)
                Log.d("LogAY", "OFO 2 Write Token")
                if (isConnected(bleDevice)) {
                    connectionObservable
                            .firstOrError()
                            .flatMap { it.writeCharacteristic(OFO_LOCK_COMMAND_CHARACTERISTIC_UUID, cmd) } // <-- Characteristic UUID here
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(
                                    {
                                        Log.d("LogAY", "Write Token OK")
                                    },
                                    {
                                        Log.d("LogAY", "Write Token ERROR: $it")
                                    }
                            )
                }
            }
        }
        restartStatusSending()
    }

    /**
     * The first tick comes after lockUpdatePeriod seconds. Ticks are skipped before a device is
     * known or while it is disconnected. A failed report is only logged, and a period returned by
     * a report takes effect at the next restart.
     */
    fun restartStatusSending() {
        locationObserver?.dispose()
        locationObserver = Observable.interval(lockUpdatePeriod.toLong(), TimeUnit.SECONDS)
                .addSchedulers()
                .retry()
                .subscribe(
                        { time ->
                            if (::bleDevice.isInitialized) {
                                if (isConnected(bleDevice)) {
                                    OfoLockRepositoryProvider2.instance
                                            .sendStatus(1, vehicleNumber, isLockClosed, null ,locationRepository.getCurrentLocation())
                                            .addSchedulers()
                                            .subscribe(
                                                    { response ->
                                                        //Просто обновили статус
                                                        lockUpdatePeriod = response.syncPeriodActiveSec
                                                    },
                                                    {
                                                        Log.d("LogAY", "Send status ERROR")
                                                    }
                                            )
                                }
                            }
                        },
                        { }
                )
    }

    fun removeListener(listener: OfoBleEventListener) {
        Log.d("LogAY", "Listener remove")

        ofoBleEventListener.remove(listener)
    }

    /**
     * Clears initialisationInProgress so a later listenEvents can scan again, then calls onError
     * on every listener.
     */
    private fun handleError(e: Throwable) {
        Log.d("LogAY", "handleError: ERROR ${e.message}")
        initialisationInProgress = false

        for (listener in ofoBleEventListener) {
            listener.onError()
        }
    }

    /**
     * The receiver is unregistered first so an adapter event cannot restart scanning during
     * teardown. triggerDisconnect runs before stateDisposable is dropped. Listeners are cleared
     * and ScanResultReady is reset, so reuse needs listenEvents again, which scans from scratch.
     */
    fun disconnect() {
        Log.d("LogAY", "BLE disconnect")

        if (bluetoothReceiverRegistered) {
            App.context.unregisterReceiver(adapterStateChangeReceiver)
            bluetoothReceiverRegistered = false
        }
        if (isScanning()) {
            disposeScan()
        }
        locationObserver?.dispose()
        locationObserver = null

        triggerDisconnect()

        stateDisposable?.dispose()
        connectionDisposable.clear()
        ofoBleEventListener.clear()

        ScanResultReady = false
        initialisationInProgress = false
    }

    /**
     * Each byte is masked to 0..255 and printed as two uppercase digits, so a byte of -1 becomes
     * "FF" and bytes 0x0A, 0x1F become "0A1F".
     */
    fun BytesToHexString(bytes: ByteArray): String {
        return bytes.map { String.format("%02X", it.toInt() and 0xff) }.joinToString("")
    }

    /**
     * Splits the text into two-character pairs and parses each in base 16, so "0aff" gives bytes
     * 0x0A and -1. With odd length the last single digit becomes its own byte ("ABC" gives 0xAB,
     * 0x0C), and a non-hex character throws NumberFormatException.
     */
    fun byteArrayFromHexString(hex: String): ByteArray =
            hex.chunked(2).map {
                it.toUpperCase(Locale.US).toInt(16).toByte()
            }.toByteArray()
}
