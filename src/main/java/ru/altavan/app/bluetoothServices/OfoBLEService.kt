/*
 * Runs a foreground service that connects over Bluetooth LE to bike locks and opens them on
 * request. Each start intent carries a command code, and onStartCommand queues its handling on a
 * single-thread executor, keyed by lock id in lockIdToConnection. A new lock gets an
 * OfoLockConnection and a connection with autoConnect. Notifications are then set up on one
 * characteristic, and writes go to another: the lock token while the lock is marked closed, then
 * the open command once the lock answers "ok". After an open, the lock status with the current
 * location goes to the repository every ten seconds until a "J" notification marks the lock
 * closed. Releasing a lock removes its entry, and the service stops itself once the map is empty
 * or no connection is left after a disconnect.
 */
package ru.altavan.app.bluetoothServices

import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Build
import android.os.IBinder
import android.provider.Settings

import androidx.core.app.NotificationCompat

import com.google.android.gms.common.util.Hex
import com.polidea.rxandroidble2.RxBleClient
import com.polidea.rxandroidble2.RxBleConnection
import com.polidea.rxandroidble2.internal.RxBleLog

import io.reactivex.Observable
import io.reactivex.rxkotlin.plusAssign

import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

import kotlin.text.Charsets

import ru.altavan.app.App
import ru.altavan.app.Logger
import ru.altavan.app.R
import ru.altavan.app.data.repository.LocationRepositoryProvider
import ru.altavan.app.data.repository.OfoBleConnectionEventBusProvider
import ru.altavan.app.data.repository.OfoLockRepositoryProvider
import ru.altavan.app.data.repository.OfoLockState
import ru.altavan.app.ui.SplashActivity

class OfoBLEService : Service() {

    companion object {

        /**
         * Intent extra holding one of the COMMAND_ codes below. An intent without it reads as 0,
         * which is COMMAND_OPEN_LOCK_AND_START_RENT.
         */
        const val EXTRA_COMMAND = "extra_command"
        const val COMMAND_OPEN_LOCK_AND_START_RENT = 0
        const val COMMAND_OPEN_LOCK = 1
        const val COMMAND_CLOSE_CONNECTION_TO_LOCK = 2
        const val COMMAND_ACTUALIZE_CONNECTION_STATES = 3
        const val COMMAND_STOP = 4

        // Ids for identification information sent via intent.
        const val EXTRA_LOCK_IDENTIFIER = "extra_lock_identifier"
        /**
         * Read, together with EXTRA_LOCK_TOKEN, only when an open command names a lock that has no
         * entry yet. For a known lock the values stored in its OfoLockConnection are used instead.
         */
        const val EXTRA_LOCK_MAC_ADDRESS = "extra_lock_mac_address"
        const val EXTRA_LOCK_TOKEN = "extra_lock_token"
        /**
         * String list of lock ids that should stay connected. It is read only by
         * COMMAND_ACTUALIZE_CONNECTION_STATES, where any lock absent from it is released.
         */
        const val EXTRA_ACTUAL_LOCKS_IDS = "extra_actual_locks_ids"

        private const val OFO_LOCK_BASE_CHARACTERISTIC_UUID_PATTERN = "8956%d-B5A3-F393-E0A9-E50E24DCCA9E"
        /**
         * The command characteristic receives both the token and the open command. The
         * notification characteristic below carries the lock's replies.
         */
        private const val OFO_LOCK_COMMAND_CHARACTERISTIC_UUID = "89560002-B5A3-F393-E0A9-E50E24DCCA9E"
        private const val OFO_LOCK_NOTIFICATION_CHARACTERISTIC_UUID = "89560003-B5A3-F393-E0A9-E50E24DCCA9E"

        /**
         * Hex text that Hex.stringToBytes turns into bytes before each open write.
         */
        private const val OFO_LOCK_OPEN_COMMAND = "2B4A7C"
        /**
         * Notification payloads are decoded as UTF-8 and compared whole against these two strings.
         * Any other payload is only logged.
         */
        private const val NOTIFICATION_TOKEN_ACCEPTED = "ok"
        private const val NOTIFICATION_LOCK_CLOSED = "J"

        private const val NOTIFICATION_ID = 65798755

        /**
         * Returns true when any running service listed by ActivityManager has this class's
         * canonical name as its class name. It returns false otherwise, including when the list is
         * empty.
         */
        fun isServiceRunning(): Boolean {
            val manager = App.context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            for (service in manager.getRunningServices(Integer.MAX_VALUE)) {
                if (OfoBLEService::class.java.canonicalName == service?.service?.className) {
                    return true
                }
            }

            return false
        }
    }

    /**
     * Created in onCreate, so it must not be used before the service is created.
     */
    private lateinit var rxBleClient: RxBleClient

    private val ofoLockRepository = OfoLockRepositoryProvider.instance
    private val locationRepository = LocationRepositoryProvider.instance
    private val lockStatePublisher = OfoBleConnectionEventBusProvider.INSTANCE

    /**
     * Command handlers and disconnect handling run as tasks here, one at a time, so changes to
     * lockIdToConnection never interleave. The executor is shut down in onDestroy.
     */
    private val executor = Executors.newSingleThreadExecutor()

    /**
     * Maps a lock id to its connection state. An entry exists from the first open command for that
     * lock until its resources are released.
     */
    private val lockIdToConnection = mutableMapOf<String, OfoLockConnection>()

    init {
        RxBleClient.setLogLevel(RxBleLog.DEBUG)
    }

    /***** LIFECYCLE *****/

    override fun onCreate() {
        // The client must exist before any command task runs, since the new-lock paths ask it for
        // a device by MAC address.
        rxBleClient = RxBleClient.create(this)

        // Tapping the notification opens SplashActivity. FLAG_ONE_SHOT lets the pending intent
        // fire only once.
        val openPendingIntent: PendingIntent = Intent(this, SplashActivity::class.java).let { notificationIntent ->
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_ONE_SHOT)
        }

        val notificationChannelId = getString(R.string.ongoing_notification_channel_id)

        val notification = NotificationCompat.Builder(this, notificationChannelId)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setDefaults(Notification.DEFAULT_LIGHTS or Notification.DEFAULT_VIBRATE)
                .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setStyle(NotificationCompat.BigTextStyle())
                .setSmallIcon(R.drawable.ic_small_bike)
                .setLargeIcon(BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher))
                .setContentTitle(getString(R.string.rent_via_bluetooth_title))
                .setContentText(getString(R.string.rent_via_bluetooth_text))
                .setContentIntent(openPendingIntent)
                .build()

        // Create channel if not exists
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?
        if (notificationManager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels exist only from Android O, and there the channel must exist before
            // startForeground posts a notification on it.
            val channel = NotificationChannel(notificationChannelId,
                    getString(R.string.default_notification_channel_name_main),
                    NotificationManager.IMPORTANCE_HIGH)
            notificationManager.createNotificationChannel(channel)
        }
        // Promotes the service to the foreground with the notification built above. stopService
        // undoes this with stopForeground(true), which also removes the notification.
        startForeground(NOTIFICATION_ID, notification)
    }

    override fun onDestroy() {
        Logger.writeOfoBleLog("Stop ofo ble service")
        // Tasks already queued still run after shutdown, while new submissions are rejected.
        executor.shutdown()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder {
        // The service is only started with intents, and any bind attempt throws.
        throw NotImplementedError(this::class.java.simpleName + " is not bind service!")
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent, as a sticky restart can deliver, queues nothing but still returns
        // START_STICKY.
        intent?.let {
            val command = intent.getIntExtra(EXTRA_COMMAND, 0)
            val lockIdentifier = intent.getStringExtra(EXTRA_LOCK_IDENTIFIER)

            // The name only feeds the log line. An unknown code logs as UNDEFINED, and the task's
            // when then matches nothing.
            val commandName = when (command) {
                COMMAND_OPEN_LOCK_AND_START_RENT -> "COMMAND_OPEN_LOCK_AND_START_RENT"
                COMMAND_OPEN_LOCK -> "COMMAND_OPEN_LOCK"
                COMMAND_CLOSE_CONNECTION_TO_LOCK -> "COMMAND_CLOSE_CONNECTION_TO_LOCK"
                COMMAND_ACTUALIZE_CONNECTION_STATES -> "COMMAND_ACTUALIZE_CONNECTION_STATES"
                COMMAND_STOP -> "COMMAND_STOP"
                else -> "UNDEFINED"
            }

            Logger.writeOfoBleLog("New command received - $commandName")

            // The task captures the intent, so its extras are read when the task runs, not when
            // the command arrives.
            executor.submit(Runnable {
                when (command) {
                    // Opening is published before any connection work, so observers see it even if
                    // the connection later fails.
                    COMMAND_OPEN_LOCK_AND_START_RENT -> {
                        lockStatePublisher.publish(lockIdentifier!!, OfoLockState.Opening)
                        // Example: the first command for lock A creates its entry and connects. A
                        // second command for A finds the entry and either reuses the live
                        // connection or reconnects the stored device.
                        if (!lockIdToConnection.containsKey(lockIdentifier)) {
                            val lockMacAddress = intent.getStringExtra(EXTRA_LOCK_MAC_ADDRESS)!!
                            val lockToken = intent.getStringExtra(EXTRA_LOCK_TOKEN)!!
                            lockIdToConnection[lockIdentifier] = OfoLockConnection(lockIdentifier, lockMacAddress, lockToken)

                            val lockConnection = lockIdToConnection[lockIdentifier]!!
                            Logger.writeOfoBleLog("Lock info - $lockConnection")

                            val device = rxBleClient.getBleDevice(lockConnection.lockMacAddress)
                            Logger.writeOfoBleLog("Device founded - $device")
                            lockConnection.device = device

                            // establishConnection(true) uses autoConnect, so the connection waits
                            // for the lock to come into range instead of failing at once. The
                            // subscription goes into connectionDisposables, so releasing the lock
                            // disposes it.
                            lockConnection.connectionDisposables += device.establishConnection(true)
                                    .subscribe({ connection ->
                                        lockConnection.deviceConnection = connection
                                        observeDeviceConnectionState(lockConnection)
                                        Logger.writeOfoBleLog("Connection established")
                                        Logger.writeOfoBleLog("Setup notifications and write token")
                                        subscribeToNotificationAndOpenLock(lockConnection)
                                    }, ::handleBleError)
                        } else {
                            val lockConnection = lockIdToConnection[lockIdentifier]!!
                            // A live connection goes through subscribeToNotificationAndOpenLock,
                            // which sends the open command directly once notifications are already
                            // set up.
                            if (lockConnection.deviceConnection != null) {
                                subscribeToNotificationAndOpenLock(lockConnection)
                            } else {
                                // The device was stored by the first open for this lock, so it is
                                // present whenever an entry exists.
                                lockConnection.connectionDisposables += lockConnection.device!!.establishConnection(true)
                                        .subscribe({ connection ->
                                            lockConnection.deviceConnection = connection
                                            subscribeToNotificationAndOpenLock(lockConnection)
                                        }, ::handleBleError)
                            }
                        }
                    }

                    // Same flow as the rent command, but without publishing Opening. For a known,
                    // connected lock the open command is written straight away, with no token
                    // write.
                    COMMAND_OPEN_LOCK -> {
                        if (!lockIdToConnection.containsKey(lockIdentifier)) {
                            val lockMacAddress = intent.getStringExtra(EXTRA_LOCK_MAC_ADDRESS)!!
                            val lockToken = intent.getStringExtra(EXTRA_LOCK_TOKEN)!!
                            lockIdToConnection[lockIdentifier!!] = OfoLockConnection(lockIdentifier, lockMacAddress, lockToken)

                            val lockConnection = lockIdToConnection[lockIdentifier]!!
                            Logger.writeOfoBleLog("Lock info - $lockConnection")

                            val device = rxBleClient.getBleDevice(lockConnection.lockMacAddress)
                            Logger.writeOfoBleLog("Device founded - $device")
                            lockConnection.device = device

                            lockConnection.connectionDisposables += device.establishConnection(true)
                                    .subscribe({ connection ->
                                        lockConnection.deviceConnection = connection
                                        observeDeviceConnectionState(lockConnection)
                                        Logger.writeOfoBleLog("Connection established")
                                        Logger.writeOfoBleLog("Setup notifications and write token")
                                        subscribeToNotificationAndOpenLock(lockConnection)
                                    }, ::handleBleError)
                        } else {
                            val lockConnection = lockIdToConnection[lockIdentifier]!!
                            if (lockConnection.deviceConnection != null) {
                                sendOpenLockCommand(lockConnection)
                            } else {
                                lockConnection.connectionDisposables += lockConnection.device!!.establishConnection(true)
                                        .subscribe({ connection ->
                                            lockConnection.deviceConnection = connection
                                            observeDeviceConnectionState(lockConnection)
                                            sendOpenLockCommand(lockConnection)
                                        }, ::handleBleError)
                            }
                        }
                    }

                    COMMAND_CLOSE_CONNECTION_TO_LOCK -> {
                        val lockConnection = lockIdToConnection[lockIdentifier]
                        // Take care of situation when double 'closing' command is passed
                        lockConnection?.let { connection ->
                            releaseConnectionResources(connection)
                        }
                    }

                    COMMAND_ACTUALIZE_CONNECTION_STATES -> {
                        // Example: the map holds A and B, and the list is [B, C]. A is released, C
                        // gets no entry here, and B reconnects only if its deviceConnection is
                        // null.
                        val actualLocksIds = it.getStringArrayListExtra(EXTRA_ACTUAL_LOCKS_IDS)!!

                        // filterKeys builds a new map, so removing entries while releasing does
                        // not change the map being looped over.
                        val lostLocks = lockIdToConnection
                                .filterKeys { !actualLocksIds.contains(it) }
                        lostLocks.forEach { _, lockConnection ->
                            releaseConnectionResources(lockConnection)
                        }

                        // An empty list releases every lock. The last release calls stopService,
                        // and this loop then sees an empty map.
                        lockIdToConnection.values
                                .filter { it.deviceConnection == null }
                                .forEach { lockConnection ->
                                    lockConnection.connectionDisposables += lockConnection.device!!.establishConnection(true)
                                            .subscribe({ connection ->
                                                lockConnection.deviceConnection = connection
                                                observeDeviceConnectionState(lockConnection)
                                            }, ::handleBleError)
                                }
                    }

                    COMMAND_STOP -> {
                        stopService()
                    }
                }
            })
        }

        return Service.START_STICKY
    }

    /***** PRIVATE *****/

    private fun observeDeviceConnectionState(lockConnection: OfoLockConnection) {
        // Each connection state is mapped to a published OfoLockState. Disconnect handling is
        // queued on the executor because it changes lockIdToConnection.
        lockConnection.device!!
                .observeConnectionStateChanges()
                .subscribe({ state ->
                    when (state) {
                        RxBleConnection.RxBleConnectionState.CONNECTING -> lockStatePublisher.publish(lockConnection.lockId, OfoLockState.Connecting)
                        RxBleConnection.RxBleConnectionState.CONNECTED -> lockStatePublisher.publish(lockConnection.lockId, OfoLockState.Connected)
                        RxBleConnection.RxBleConnectionState.DISCONNECTING -> lockStatePublisher.publish(lockConnection.lockId, OfoLockState.Disconnecting)
                        // Example: locks A and B are connected and A drops. A is released and
                        // removed, but B still has a connection, so the service keeps running.
                        RxBleConnection.RxBleConnectionState.DISCONNECTED -> executor.submit(Runnable {
                            Logger.writeOfoBleLog("Stop service because of device disconnection")
                            lockStatePublisher.publish(lockConnection.lockId, OfoLockState.Disconnected)

                            releaseConnectionResources(lockConnection)

                            val hasEstablishedConnection = lockIdToConnection.values.any { lock -> lock.deviceConnection != null }
                            if (!hasEstablishedConnection) {
                                stopService()
                            }
                        })
                    }
                }, ::handleBleError)
    }

    /**
     * Clears the fields first so other paths see the lock as unconnected, then disposes its
     * subscriptions and its location reporting.
     */
    private fun releaseConnectionResources(lockConnection: OfoLockConnection) {
        lockConnection.notificationObservable = null
        lockConnection.deviceConnection = null
        // Disposing the connection subscriptions is what closes the link to the lock.
        lockConnection.connectionDisposables.dispose()
        lockConnection.locationObserver?.dispose()
        lockConnection.locationObserver = null

        // Removing the last entry stops the whole service.
        lockIdToConnection.remove(lockConnection.lockId)
        if (lockIdToConnection.isEmpty()) {
            stopService()
        }
    }

    /**
     * Notifications are set up only once per connection. Once notificationObservable is set, later
     * calls go straight to the open command.
     */
    private fun subscribeToNotificationAndOpenLock(lockConnection: OfoLockConnection) {
        if (lockConnection.notificationObservable == null) {
            // setupNotification emits an inner observable once notifications are enabled, and the
            // doOnNext step runs at that point. The token write therefore goes out only after
            // replies can be received.
            lockConnection.notificationObservable = lockConnection.deviceConnection!!
                    .setupNotification(UUID.fromString(OFO_LOCK_NOTIFICATION_CHARACTERISTIC_UUID))

            lockConnection.notificationObservable!!
                    .doOnNext {
                        // While the lock is reported closed, the token is written first
                        if (lockConnection.ofoLockStatus.isLockClosed == true) {
                            // The written bytes come from Hex.stringToBytes on the stored token,
                            // so the token must be hex text.
                            lockConnection.deviceConnection!!
                                    .writeCharacteristic(UUID.fromString(OFO_LOCK_COMMAND_CHARACTERISTIC_UUID), Hex.stringToBytes(lockConnection.lockToken))
                                    .subscribe({ bytes ->
                                        Logger.writeOfoBleLog("Token send - ${String(bytes, Charsets.UTF_8)}")
                                    }, ::handleBleError)
                        }
                    }
                    .flatMap { it }
                    .subscribe({ bytes ->
                        Logger.writeOfoBleLog("On notification - ${String(bytes, Charsets.UTF_8)}")
                        // Each notification reaches here as raw bytes through the flatMap.
                        // Example: "ok" after the token triggers the open command, and "J" marks
                        // the lock closed.
                        when (String(bytes, Charsets.UTF_8)) {
                            NOTIFICATION_TOKEN_ACCEPTED -> {
                                Logger.writeOfoBleLog("Token accepted, let's open lock")
                                sendOpenLockCommand(lockConnection)
                            }

                            NOTIFICATION_LOCK_CLOSED -> {
                                // The closed flag is what the doOnNext step checks before writing
                                // the token. Disposing the location observer here ends the
                                // ten-second status reports.
                                lockConnection.ofoLockStatus.isLockClosed = true
                                lockConnection.locationObserver?.dispose()
                                lockConnection.locationObserver = null

                                lockStatePublisher.publish(lockConnection.lockId, OfoLockState.Closed)

                                // Sends a single status carrying the closed flag. Its result is
                                // ignored, and only errors are logged.
                                ofoLockRepository
                                        .sendStatus(lockConnection.ofoLockStatus)
                                        .subscribe({ _ -> }, ::handleBleError)
                            }

                            else -> {
                                Logger.writeOfoBleLog("Undefined notification received - ${String(bytes, Charsets.UTF_8)}")
                            }
                        }
                    }, ::handleBleError)
        } else {
            sendOpenLockCommand(lockConnection)
        }
    }

    /**
     * Disposing any earlier observer first keeps at most one ten-second reporter per lock, even
     * when the open command is sent again.
     */
    private fun sendOpenLockCommand(lockConnection: OfoLockConnection) {
        lockConnection.locationObserver?.dispose()
        lockConnection.locationObserver = null

        lockConnection.deviceConnection!!
                .writeCharacteristic(UUID.fromString(OFO_LOCK_COMMAND_CHARACTERISTIC_UUID), Hex.stringToBytes(OFO_LOCK_OPEN_COMMAND))
                .subscribe({ bytes ->
                    Logger.writeOfoBleLog("Open lock command sended - ${String(bytes, Charsets.UTF_8)}")

                    // The lock is marked open only after the write succeeds. A failed write leaves
                    // the flag unchanged and ends with a logged error.
                    lockConnection.ofoLockStatus.isLockClosed = false

                    // Observable.interval first fires ten seconds after subscription, so the
                    // immediate sendStatus below covers the moment of opening. Each tick copies
                    // the current latitude and longitude into the status and sends it.
                    lockConnection.locationObserver = Observable.interval(10, TimeUnit.SECONDS)
                            .map {
                                val currentLocation = locationRepository.getCurrentLocation()
                                lockConnection.ofoLockStatus.locationLat = currentLocation.latitude
                                lockConnection.ofoLockStatus.locationLng = currentLocation.longitude
                                return@map
                            }
                            .flatMap {
                                return@flatMap ofoLockRepository
                                        .sendStatus(lockConnection.ofoLockStatus)
                                        .toObservable()
                            }
                            .subscribe({ status ->

                            }, ::handleBleError)

                    // Opened is published only after this status send succeeds.
                    ofoLockRepository
                            .sendStatus(lockConnection.ofoLockStatus)
                            .subscribe({ _ ->
                                lockStatePublisher.publish(lockConnection.lockId, OfoLockState.Opened)
                            }, ::handleBleError)
                }, ::handleBleError)
    }

    /**
     * Each lock is released in turn. The last release empties the map and calls stopService again,
     * so stopForeground and stopSelf can run once from that inner call and once here.
     */
    private fun stopService() {
        // Iterate over a copy: releasing a connection removes it from the map
        lockIdToConnection.values.toList().forEach { lockConnection ->
            releaseConnectionResources(lockConnection)
        }

        Logger.writeOfoBleLog("stopService OFO")
        stopForeground(true)
        stopSelf()
    }

    /**
     * Every error path ends here and is only logged. A throwable without a message logs a fixed
     * text.
     */
    private fun handleBleError(throwable: Throwable) {
        Logger.writeOfoBleLog(throwable.message ?: "Empty error message")
    }
}
