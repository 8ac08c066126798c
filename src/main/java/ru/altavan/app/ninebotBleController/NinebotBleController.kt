/*
 * Drives a Bluetooth LE lock on the one vehicle whose advertised name equals vehicleNumber. It
 * scans for that device, keeps a shared connection open, subscribes to notifications and writes
 * framed hex commands. Listeners registered through listenEvents start the scan or reuse a known
 * device, and they receive connection, lock and error callbacks. Open and close requests need a
 * token: if none is held, a CPU id request is written, the notified reply goes to the server
 * through sendHash, and the returned token builds the lock or unlock frame. Each command write is
 * followed by a lock-state query whose notified reply is sent to the server with sendStatus before
 * listeners hear the outcome, so curreentCommand must stay set until that reply arrives.
 */
package ru.altavan.app.ninebotBleController

import android.util.Log
import com.jakewharton.rx.ReplayingShare
import com.polidea.rxandroidble2.RxBleClient
import com.polidea.rxandroidble2.RxBleConnection
import com.polidea.rxandroidble2.RxBleDevice
import com.polidea.rxandroidble2.exceptions.BleScanException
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
import ru.altavan.app.data.repository.LocationRepository
import ru.altavan.app.data.repository.LocationRepositoryProvider
import ru.altavan.app.data.repository.NinebotRepositoryProvider

class NinebotBleController (private val vehicleNumber: String) {
    /**
     * Every command frame is written to this characteristic, and replies arrive as notifications
     * on characteristicNotifyUuid.
     */
    private val characteristicWriteUuid = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e")
    private val characteristicNotifyUuid = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e")

    private var locationObserver: Disposable? = null
    private var stateDisposable: Disposable? = null


    /**
     * Empty until a scan finds the device. listenEvents scans again whenever it is empty, and
     * disconnect resets it.
     */
    private var deviceMac = ""
    /**
     * Server token used by doUnlock and doLock. While it is empty, open and close requests first
     * fetch the CPU id. disconnect leaves it set, so a later session skips that exchange.
     */
    private var deviceToken = ""
    /**
     * Stays null until a scan matches. isConnected treats null as not connected, which keeps every
     * write path away from connectionObservable before it is initialized.
     */
    private var bleDevice: RxBleDevice? = null

    private var scanTimer: Disposable? = null

    private var lockUpdatePeriod = 10


    /**
     * The last requested action. onGetCpuId uses it to pick which frame to write, and
     * simpleResponseProcessor uses it to pick the listener callback after a lock-state reply.
     */
    private var curreentCommand = CommandOpenClose.None

    private var scanDisposable: Disposable? = null

    private fun isConnected(device : RxBleDevice?) = device?.connectionState == RxBleConnection.RxBleConnectionState.CONNECTED
    /**
     * Relies on disposeScan setting scanDisposable back to null.
     */
    private fun isScanning() = scanDisposable != null

    /**
     * Set only by triggerDisconnect, so the DISCONNECTED state it causes is not treated as a
     * dropped link and reconnected.
     */
    private var disconnectTrigger = false
    /**
     * Emitting here completes connectionObservable through takeUntil, which releases the BLE
     * connection.
     */
    private val disconnectTriggerSubject = PublishSubject.create<Unit>()
    /**
     * disconnect calls clear() on it rather than dispose(), so it still accepts new subscriptions
     * on the next connection.
     */
    private val connectionDisposable = CompositeDisposable()
    private lateinit var connectionObservable: Observable<RxBleConnection>
    private val locationRepository: LocationRepository = LocationRepositoryProvider.instance
    private val rxBleClient = RxBleClient.create(App.context)

    /**
     * A set, so adding the same listener twice registers it only once.
     */
    private val ninebotBleEventListener: MutableSet<NinebotBleEventListener> = mutableSetOf()
    /**
     * True once notifications on characteristicNotifyUuid are active. It is reset when a
     * connection attempt starts or a disconnect is triggered.
     */
    var notificationSetedUp: Boolean = false
    /**
     * Any previous scan is disposed first, so only one scan runs at a time. doFinally clears
     * scanDisposable whether the scan ends by error or by disposal.
     */
    fun startScan() {
        Log.d("LogAY", "Start Scan ...")
        scanDisposable?.dispose()
        scanDisposable = scanBleDevices()
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally { disposeScan() }
            .subscribeBy(
                onError = {
                    Log.d("LogAY", "Scan onError")
                    onScanFailure(it)
                          },
                onNext = {
                    Log.d("LogAY","Finded -" + it.bleDevice.name + "- " + it.bleDevice.macAddress)
                    if (it.bleDevice.name == vehicleNumber) {
                        // Only a device advertising exactly vehicleNumber is accepted; other
                        // results are only logged.
                        onScanFinished(it.bleDevice.macAddress)
                    }
                }
            )
    }

    /**
     * Low-latency scan with an empty filter, so every advertising device is reported and the name
     * match happens in startScan.
     */
    private fun scanBleDevices(): Observable<ScanResult> {
        return rxBleClient
            .scanBleDevices(
                ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                    .build(),
                ScanFilter.Builder().build()
            )
    }

    private fun onScanFailure(throwable: Throwable) {
        // Handle an error here.
        Log.d("LogAY", "Failure "+throwable)
        // Only scan-specific exceptions reach the listeners; any other throwable is just logged.
        if (throwable is BleScanException) {
            handleError(throwable)
        }
    }
    private fun onScanFinished(mac: String){
        Log.d("LogAY", "Stop Scan "+mac)
        // Cancelling the timeout here stops the 30-second timer from listenEvents from reporting
        // onError after a successful match.
        scanTimer?.dispose()
        disposeScan()
        deviceMac = mac

        bleDevice = rxBleClient.getBleDevice(deviceMac)
        // connectionObservable must be built before connectToggleOn subscribes to it.
        connectionObservable = prepareConnectionObservable()
        connectToggleOn()

        // State changes drive the onConnectionReady callbacks and the automatic reconnects in
        // onConnectionStateChange.
        stateDisposable = bleDevice!!.observeConnectionStateChanges()
            .addSchedulers()
            .subscribe { onConnectionStateChange(it) }
    }

    private fun disposeScan() {
        scanDisposable?.dispose()
        scanDisposable = null
        Log.d("LogAY", "*** Scan Disposed ***")
    }

    /**
     * autoConnect false requests a direct connection. ReplayingShare shares one connection among
     * all subscribers and replays the current RxBleConnection to late ones, so each firstOrError
     * in the write paths reuses the open link instead of connecting again.
     */
    private fun prepareConnectionObservable(): Observable<RxBleConnection> =
        bleDevice!!.establishConnection(false)
            .takeUntil(disconnectTriggerSubject)
            .compose(ReplayingShare.instance())

    /**
     * Skipped when already connected, so repeated calls from listenEvents or from state changes do
     * not stack a second connection subscription.
     */
    private fun connectToggleOn()  {
        if (!isConnected(bleDevice)) {
            // Each emitted connection triggers notification setup. A connection error goes to
            // onConnectionFailure and on to the listeners.
            connectionDisposable.add(
                connectionObservable
                    .doOnSubscribe{ Log.d("LogAY", "Connecting")
                        // Each new attempt clears the flags left by an earlier disconnect.
                        disconnectTrigger = false
                        notificationSetedUp = false
                    }
                    .addSchedulers()
                    .subscribe(
                        { onNotifyClick()},
                        { onConnectionFailure(it) }, {}
                    )
            )

        }
    }

    private fun triggerDisconnect(){
        // очистка подписки :(
        notificationSetedUp = false
        // The flag must be set before emitting, because the emission closes the link and the
        // resulting DISCONNECTED state is checked against it.
        disconnectTrigger = true
        disconnectTriggerSubject.onNext(Unit)
    }

    private fun onConnectionStateChange(newState: RxBleConnection.RxBleConnectionState) {
        Log.d("LogAY", "Connection new State: " + newState)
        Log.d("LogAY", "Connection new State trigger: " + disconnectTrigger)

        // Compared by enum name. CONNECTED notifies listeners every time it is reached, including
        // after an automatic reconnect.
        if (newState.name == "CONNECTED"){
            Log.d("LogAY", "Get CONNECTED")
            ninebotBleEventListener.forEach { it.onConnectionReady() }
        }

        if (newState.name == "DISCONNECTED") {
            // A requested disconnect consumes the flag once; any other drop reconnects.
            if (disconnectTrigger) {
                disconnectTrigger = false
            } else {
                connectToggleOn()
            }
        }
    }

    private fun onConnectionFailure(throwable: Throwable) {
        Log.d("LogAY", "Connection error: " + throwable)
        handleError(throwable)
    }

    /**
     * Called with the byte-swapped CPU id from a notification. The server answers with a token,
     * which is stored and used to build the frame for curreentCommand; None or any other value
     * falls back to a lock-state query.
     */
    fun onGetCpuId(id:Int){
        NinebotRepositoryProvider.instance.sendHash(vehicleNumber,id)
            .addSchedulers()
            .subscribe({
                deviceToken = it.token
                Log.d("LogAY", "Real Token received, code " + it.hashCode())
                Log.d("LogAY", "====== Ninebot On CpuId, command "+curreentCommand)

                val value = when (curreentCommand){
                    CommandOpenClose.Close -> doLock()
                    CommandOpenClose.Open  -> doUnlock()
                    CommandOpenClose.Check -> doCheckLock()
                    else                   -> doCheckLock()
                }

                connectionObservable
                    .firstOrError()
                    .flatMap {
                        // Writes on the shared connection. On success a lock-state query follows,
                        // so its reply drives the listener callbacks.
                        it.writeCharacteristic(characteristicWriteUuid, value)
                    }.addSchedulers()
                    .subscribe(
                        {
                            onWriteSuccess()
                            Log.d("LogAY", "====== Ninebot doCheck Lock at onGetCpuId subscribing")
                            doWrite(doCheckLock())
                        },
                        {
                            onWriteFailure(it)
                            handleError(it)
                        }
                    )
            }, {
                handleError(it)
            })

    }

    /**
     * setupNotification emits an Observable of byte arrays. The doOnNext marks setup as done, and
     * the second flatMap flattens the stream so each notification reaches onNotificationReceived.
     */
    private fun onNotifyClick() {
        if (!isConnected(bleDevice)) {
        } else {
        connectionDisposable.add(
            connectionObservable
                .flatMap {
                    it.setupNotification(characteristicNotifyUuid) }
                .doOnNext {
                    notificationHasBeenSetUp()
                }
                .flatMap { it }
                .addSchedulers()
                .subscribe(
                    { onNotificationReceived(it) },
                    { onNotificationSetupFailure(it) }
                )
        ) }
    }


    /**
     * Records Check even when not connected, but only a connected device gets the query. The reply
     * reaches listeners through onCeckLock.
     */
    fun checkLock () {
         Log.d("LogAY", "===== Ninebot do checkLock")
         curreentCommand = CommandOpenClose.Check
         if (!isConnected(bleDevice)) {
         } else {
                 doWrite(doCheckLock())
         }
    }

    fun openLock () {
        Log.d("LogAY", "====== Ninebot do OpenLock")
        curreentCommand = CommandOpenClose.Open
        if (!isConnected(bleDevice)) {
        } else {
            // Without a token, only the CPU id request is written. The rest continues in
            // simpleResponseProcessor and onGetCpuId, which read the curreentCommand set above.
            if (deviceToken == "") {
                doWrite(doGetCpuId())
            } else {
                connectionObservable
                    .firstOrError()
                    .flatMap {
                        it.writeCharacteristic(characteristicWriteUuid, doUnlock())
                    }.addSchedulers()
                    .subscribe(
                        {
                            onWriteSuccess()
                            Log.d("LogAY", "Ninebot doCheck Lock after Open Command")
                            // The reply to this follow-up lock-state query triggers sendStatus,
                            // the lamp write and onLockOpen.
                            doWrite(doCheckLock())
                        },
                        {
                            onWriteFailure(it)
                            handleError(it)
                        }
                    )
            }
        }
    }

    fun closeLock () {
        Log.d("LogAY", "====== Ninebot do CloseLock")
        curreentCommand = CommandOpenClose.Close
        if (!isConnected(bleDevice)) {
        } else {
            // Same token rule as openLock, with doLock in place of doUnlock.
            if (deviceToken == "") {
                doWrite(doGetCpuId())
            } else {
                connectionObservable
                    .firstOrError()
                    .flatMap {
                        it.writeCharacteristic(characteristicWriteUuid, doLock())
                    }.addSchedulers()
                    .subscribe(
                        {
                            onWriteSuccess()
                            Log.d("LogAY", "Ninebot doCheck Lock after Close Command")
                            // The reply to this follow-up query drives sendStatus, the power-off
                            // write and onLockClosed.
                            doWrite(doCheckLock())
                        },
                        {
                            onWriteFailure(it)
                            handleError(it)
                        }
                    )
            }
        }
    }

    fun establishConnection(){
        Log.d("LogAY", "do EstablishConnection")
    }

    /**
     * With no known device this starts a scan and a 30-second timer; if the timer fires, the scan
     * is stopped and every listener gets onError. With a known device it either reports readiness
     * at once or reconnects.
     */
    fun listenEvents(listener: NinebotBleEventListener){
        Log.d("LogAY", "Listener add")
        ninebotBleEventListener.add(listener)

        if (deviceMac == ""){
            startScan()
            scanTimer?.dispose()
            // Replaces any earlier timer, so overlapping calls keep a single timeout.
            scanTimer = Observable.timer(30, TimeUnit.SECONDS)
                .addSchedulers()
                .subscribe({
                    if (isScanning()) {
                        disposeScan()
                    }
                    ninebotBleEventListener.forEach { it.onError() }},
                    {
                        handleError(it)
                    }
                )
        } else {
            if (isConnected(bleDevice)){
                Log.d("LogAY", "Device is connected, Send OnConnectionReady")
                ninebotBleEventListener.forEach { it.onConnectionReady() }
            } else {
                Log.d("LogAY", "Device not connected, toggle ON")
                connectToggleOn()
            }
        }
    }

    fun removeListener(listener: NinebotBleEventListener){
        Log.d("LogAY", "Listener remove")
        ninebotBleEventListener.remove(listener)
    }

    /**
     * Tears down the scan, the timer, the connection and state tracking. It then drops all
     * listeners and forgets the MAC, so the next listenEvents scans again.
     */
    fun disconnect(){
        Log.d("LogAY", "BLE disconnect")
        if (isScanning()) {
            disposeScan()
        }
        scanTimer?.dispose()
        scanTimer = null
        locationObserver?.dispose()
        locationObserver = null

        Log.d("LogAY", "BLE disconnect triggerDisconnect()")
        // Emits the disconnect trigger, so the shared connection completes through takeUntil.
        triggerDisconnect()
        stateDisposable?.dispose()
        connectionDisposable.clear()
        Log.d("LogAY", "BLE disconnect ninebotBleEventListener.clear()")
        ninebotBleEventListener.forEach { Log.d("LogAY", "+++ ninebotBleEventListener +++")}
        ninebotBleEventListener.clear()
        Log.d("LogAY", "BLE disconnect AFTER ninebotBleEventListener.clear()")
        ninebotBleEventListener.forEach { Log.d("LogAY", "+++ ninebotBleEventListener +++")}
        deviceMac = ""
    }

    /**
     * Every error path that reaches the listeners goes through here, and each registered listener
     * gets onError.
     */
    private fun handleError(e: Throwable) {
        Log.d("LogAY","handleError: ERROR "+e.message)
        ninebotBleEventListener.forEach { it.onError() }
    }
    /**
     * Each frame builder passes fixed field values to getMessage and converts the result to bytes;
     * only doUnlock and doLock depend on state.
     */
    private fun doLampOn(): ByteArray{
        val result = getMessage("3E","20","18","01","")
        Log.d("LogAY", "result = " + result)
        return result.byteArrayFromHexString()
    }

    private fun doLampOff(): ByteArray{
        val result = getMessage("3E","20","18","00","")
        Log.d("LogAY", "result = " + result)
        return result.byteArrayFromHexString()
    }

    private fun doPowerOff() : ByteArray {
        val result = getMessage("3E","20","03","79","0100")
        Log.d("LogAY", "result = " + result)
        return result.byteArrayFromHexString()
    }
    private fun doUnlock() : ByteArray {
        // The token is parsed as a decimal integer and its low 16 bits are written as four hex
        // digits. For example, token 4660 is 0x1234, so the payload is 1234.
        val hp = String.format("%04X", deviceToken.toInt() and 0xffff).toUpperCase(Locale.US)
        val result = getMessage("3E","20","02","58",hp)
        Log.d("LogAY", "result = " + result)
        return result.byteArrayFromHexString()
    }

    private fun doLock() : ByteArray {
        // Same as doUnlock, but 256 is subtracted first and wraps below zero. Token 4660 gives
        // 4404, payload 1134; token 100 gives -156, which masks to FF64.
        val hp = String.format("%04X", (deviceToken.toInt()-256) and 0xffff).toUpperCase(Locale.US)
        val result = getMessage("3E","20","02","57",hp)
        Log.d("LogAY", "result = " + result)
        return result.byteArrayFromHexString()
    }
    private fun doGetCpuId() : ByteArray {
        val result = getMessage("3E", "20", "01", "56", "02")
        Log.d("LogAY", "result = " + result)
        return result.byteArrayFromHexString()
    }
    private fun doCheckLock(): ByteArray{
        val result = getMessage("3E", "20", "01", "B2", "01")
        Log.d("LogAY", "result = " + result)
        return result.byteArrayFromHexString()
    }

    /**
     * Does nothing when not connected. On failure the error is logged and reported to every
     * listener.
     */
    private fun doWrite(value: ByteArray) {
        Log.d("LogAY", "*** WRITE "+ value.BytesToHexString() + " ***" )
        if (!isConnected(bleDevice)) {
        } else {
            connectionObservable
                .firstOrError()
                .flatMap { it.writeCharacteristic(characteristicWriteUuid, value) }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    {
                       onWriteSuccess()
                    }, {
                        onWriteFailure(it)
                        handleError(it)
                    }
                )
        }
    }

    private fun onWriteSuccess(){
        Log.d("LogAY", "Write OK")
    }

    private fun onWriteFailure(throwable: Throwable){
        Log.d("LogAY", "Write ERROR: "+throwable)
    }

    private fun onNotificationSetupFailure(throwable: Throwable) {
        Log.d("LogAY", "Notifications error: "+throwable)
        handleError(throwable)
    }
    private fun notificationHasBeenSetUp() {
        Log.d("LogAY", "Notifications registered OK")
        notificationSetedUp = true
    }

    /**
     * A frame whose trailing checksum does not match is dropped without notifying anyone.
     */
    private fun onNotificationReceived(bytes: ByteArray) {
        Log.d("LogAY", "Notification RCV: "+ bytes.BytesToHexString())
        val inp = bytes.BytesToHexString()
        val result = checkCRC(inp)
        Log.d("LogAY", "checkCRC = "+ result )
        if (result) {
            simpleResponseProcessor(inp)
        }
    }

    /**
     * Masks each signed byte to 0..255 and pads it to two uppercase digits, so byte -1 becomes FF
     * and 10 becomes 0A.
     */
    fun ByteArray.BytesToHexString(): String = this.fold("", { str, byte-> str + byte.toInt().and(0XFF).toString(16).padStart(2, '0').toUpperCase() } )

    /**
     * Reads two characters per byte, so 5AA5 gives 0x5A and 0xA5, the latter stored as the signed
     * byte -91.
     */
    fun String.byteArrayFromHexString(): ByteArray = this.chunked(2).map{it.toUpperCase(Locale.US).toInt(16).toByte()}.toByteArray()
    /**
     * Frame layout: 5AA5, a one-byte payload length, the ss, dd, cc and aa fields, the payload pp,
     * then a two-byte checksum over everything after 5AA5. With pp 0100 the length is 02; with an
     * empty pp it is 00.
     */
    fun getMessage(ss: String, dd: String, cc:String, aa:String, pp:String) : String {
        val len = String.format("%02X", (pp.length/2) and 0xff)
        return "5AA5" + getWithCRC(len+ss+dd+cc+aa+pp)
    }
    fun getWithCRC(inp: String) : String {
        return  inp + getCRC(inp)
    }
    fun getCRC(inp: String) :String {
        // The checksum starts at 0xFFFF, subtracts each byte with 16-bit wrapping, and then swaps
        // its two bytes. For input 0102, 0xFFFF minus 1 minus 2 gives 0xFFFC, which is returned as
        // FCFF.
        val crc: Int = 0xFFFF
        var tCRC : Short = crc.toShort()
        val hexBytes = splitHexString(inp)
        for (s in hexBytes) {
            tCRC = (tCRC - (s.toInt(16) and 0xff )).toShort()
        }
        val crcValue = tCRC.toInt() and 0xffff
        val swappedCrc = ((crcValue and 0xff.inv()) shr 8) or ((crcValue and 0xff ) shl 8)
        return String.format("%04X", swappedCrc and 0xffff).toUpperCase(Locale.US)

    }

    /**
     * Odd-length input is rejected with IllegalArgumentException, so getCRC and checkCRC throw on
     * such strings.
     */
    fun splitHexString(hexString: String): Array<String> {
        if (hexString.length % 2 == 1) {
            throw IllegalArgumentException("Invalid hexadecimal String")
        }
        val numChunks = hexString.length / 2
        val output = Array(numChunks) { "" }
        var i = 0
        while (i < hexString.length) {
            output[i / 2] = hexString.substring(i, i + 2)
            i += 2
        }
        return output
    }

    /**
     * Strips the 5AA5 header and the last four characters, recomputes the checksum over the rest,
     * and compares it with those last four characters in uppercase.
     */
    fun checkCRC(inp: String): Boolean{
        val body = inp.substring(4,inp.length-4)
        val receivedCrc = inp.substring(inp.length-4).toUpperCase(Locale.US)
        return (receivedCrc == getCRC(body))
    }

    /**
     * Offsets follow the getMessage layout: characters 10-11 are cc, 12-13 are aa, and the payload
     * runs from 14 up to the checksum. Only aa values 56 and B2 are acted on; other replies are
     * only logged.
     */
    fun simpleResponseProcessor(inp: String){
        val cc = inp.substring(10,12)
        val aa = inp.substring(12,14)
        val pp = inp.substring(14,inp.length-4)
        Log.d("LogAY", "CC = "+cc +" aa = "+aa+" pp = "+pp)
        if (aa == "56") {
            //Обмен байтов начало
            val rawCpuId = pp.toInt(16).toShort().toInt() and 0xffff
            val cpuId = ((rawCpuId and 0xff.inv()) shr 8) or ((rawCpuId and 0xff ) shl 8)
            val hp = String.format("%04X", cpuId and 0xffff).toUpperCase(Locale.US)
            //Обмен байтов конец

            Log.d("LogAY","CPU ID: 0x" + (hp) + " ( " + (cpuId) + " )" )

            onGetCpuId(cpuId)
        }
        if (aa == "B2") {
            // The payload is parsed as a decimal number. Zero takes the unlocked branch, and any
            // other value takes the locked branch.
            if (pp.toInt() ==0) {
                Log.d("LogAY", "UNLOCKED")

                // The unlocked state is reported to the server with the current location before
                // any listener hears about it.
                NinebotRepositoryProvider
                    .instance
                    .sendStatus(  version = 1,
                        identifier = vehicleNumber,
                        isLocked = false,
                        coordinates = locationRepository.getCurrentLocation())
                    .addSchedulers()
                    .subscribe(
                    {
                        // After an open request, the lamp-on frame is written, and listeners get
                        // onLockOpen only if that write succeeds; a failed lamp write is only
                        // logged. A check request reports onCeckLock(false), and other commands
                        // produce no callback.
                        when (curreentCommand) {
                            CommandOpenClose.Open  -> {
                                connectionObservable
                                    .firstOrError()
                                    .flatMap {
                                        it.writeCharacteristic(characteristicWriteUuid, doLampOn())
                                    }.observeOn(AndroidSchedulers.mainThread())
                                    .subscribe(
                                        {
                                            onWriteSuccess()
                                            ninebotBleEventListener.forEach {it.onLockOpen()}
                                        },
                                        {
                                            onWriteFailure(it)
                                        }
                                    )
                            }
                            CommandOpenClose.Check -> {
                                ninebotBleEventListener.forEach {it.onCeckLock(false)}
                            }
                            else -> {}
                        }
                    }, {
                        handleError(it)
                    }
                )
            }
            else {
                Log.d("LogAY", "LOCKED")
                Log.d("LogAY", "Send Locked status from BLE Controller")

                // The locked state is likewise reported to the server first, with the current
                // location.
                NinebotRepositoryProvider
                    .instance
                    .sendStatus(  version = 1,
                        identifier = vehicleNumber,
                        isLocked = true,
                        coordinates = locationRepository.getCurrentLocation())
                    .addSchedulers()
                    .subscribe(
                    {
                        // After a close request, the power-off frame is written, and onLockClosed
                        // follows only a successful write. A check request reports
                        // onCeckLock(true).
                        when (curreentCommand) {
                            CommandOpenClose.Close ->    {
                                connectionObservable
                                    .firstOrError()
                                    .flatMap {
                                        it.writeCharacteristic(characteristicWriteUuid, doPowerOff())
                                    }
                                    .addSchedulers()
                                    .subscribe(
                                    {
                                        onWriteSuccess()
                                        ninebotBleEventListener.forEach {it.onLockClosed()}
                                    },
                                    {
                                        onWriteFailure(it)
                                        handleError(it)
                                    }
                                )
                            }
                            CommandOpenClose.Check -> {
                                ninebotBleEventListener.forEach {it.onCeckLock(true)}
                            }
                            else -> {}
                        }
                    }, {
                        handleError(it)
                    }
                )
            }
        }
    }

    /**
     * onCeckLock receives true when the device reports locked and false when it reports unlocked.
     * onError is raised for the scan timeout and for scan, connection, write and server failures.
     */
    interface NinebotBleEventListener {
        fun onConnectionReady()
        fun onLockOpen()
        fun onLockClosed()
        fun onCeckLock(closed: Boolean)
        fun onError()
    }
}
