// Stand-in for a Bluetooth LE lock, a device this machine doesn't have. Under Robolectric's
// Bluetooth shadows it advertises its name and MAC to LE scans, accepts the app's GATT
// connection, offers one service with write and notify characteristics, and answers what the
// app writes and subscribes to with notifications that the lock computes. Built with the tests,
// as it needs Robolectric; the app talks to it unchanged, through rxandroidble or the plain
// BluetoothGatt API.
package standin.devices

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.nio.ByteBuffer
import java.util.UUID
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

abstract class BleLockStandIn(val mac: String, val name: String, service: UUID, writes: List<UUID>, private val notifies: List<UUID>) {

    constructor(mac: String, name: String, service: UUID, write: UUID, notify: UUID) : this(mac, name, service, listOf(write), listOf(notify))

    private val service = BluetoothGattService(service, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
        writes.forEach { addCharacteristic(BluetoothGattCharacteristic(it,
            BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
            BluetoothGattCharacteristic.PERMISSION_WRITE)) }
        notifies.forEach { addCharacteristic(BluetoothGattCharacteristic(it, BluetoothGattCharacteristic.PROPERTY_NOTIFY,
            BluetoothGattCharacteristic.PERMISSION_READ).apply {
            addDescriptor(BluetoothGattDescriptor(CLIENT_CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE))
        }) }
    }
    private val main = Handler(Looper.getMainLooper())
    private var link: Pair<BluetoothGatt, BluetoothGattCallback>? = null

    /** Switches the phone's Bluetooth on and advertises: LE scans, running or started from now on, find this lock. */
    fun advertise() {
        val adapter = (RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        shadowOf(adapter).setEnabled(true)
        val device = adapter.getRemoteDevice(mac)
        shadowOf(device).setName(name)
        shadowOf(device).setGattConnectionInterceptor { accept(it) }
        // Advertising data: flags, then the complete local name.
        val nameBytes = name.toByteArray()
        val data = byteArrayOf(2, 0x01, 0x06, (nameBytes.size + 1).toByte(), 0x09) + nameBytes
        val record = ScanRecord::class.java.getMethod("parseFromBytes", ByteArray::class.java).invoke(null, data) as ScanRecord
        val result = ScanResult(device, record, -60, SystemClock.elapsedRealtimeNanos())
        shadowOf(adapter.bluetoothLeScanner).addScanResult(result)
        // Scans already running, of both APIs, hear it at each advertising interval.
        main.post(object : Runnable {
            override fun run() {
                shadowOf(adapter).leScanCallbacks.toList().forEach { it.onLeScan(device, -60, data) }
                shadowOf(adapter.bluetoothLeScanner).scanCallbacks.toList().forEach { it.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result) }
                main.postDelayed(this, ADVERTISING_INTERVAL_MS)
            }
        })
    }

    /** The app connected: the lock answers its GATT calls from now on, and the link comes up. */
    private fun accept(gatt: BluetoothGatt) {
        val shadow = shadowOf(gatt)
        val app = shadow.gattCallback
        shadow.addDiscoverableService(service)
        notifies.forEach { shadow.allowCharacteristicNotification(service.getCharacteristic(it)) }
        shadow.setGattCallback(object : BluetoothGattCallback() {
            override fun onConnectionStateChange(g: BluetoothGatt, status: Int, state: Int) = app.onConnectionStateChange(g, status, state)
            override fun onServicesDiscovered(g: BluetoothGatt, status: Int) = app.onServicesDiscovered(g, status)
            override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) {
                app.onDescriptorWrite(g, d, status)
                if (BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE.contentEquals(d.value)) main.post { subscribed(d.characteristic.uuid) }
            }
            override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) = app.onMtuChanged(g, mtu, status)
            override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
                val bytes = c.value.copyOf()
                app.onCharacteristicWrite(g, c, status)
                main.post { received(bytes, c.uuid) }
            }
        })
        link = gatt to app
        main.post { shadow.notifyConnection(mac) }
    }

    /** What the app wrote to a write characteristic. */
    protected abstract fun received(bytes: ByteArray, characteristic: UUID)

    /** The app turned notifications of this characteristic on. */
    protected open fun subscribed(characteristic: UUID) {}

    /** Sends a notification on a notify characteristic (the first by default), if the app is connected. */
    protected fun send(bytes: ByteArray, notify: UUID = notifies.first()) {
        main.post {
            val (gatt, app) = link ?: return@post
            if (!shadowOf(gatt).isConnected) return@post
            val characteristic = service.getCharacteristic(notify)
            characteristic.value = bytes
            app.onCharacteristicChanged(gatt, characteristic)
        }
    }

    companion object {
        val CLIENT_CONFIG: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
        private const val ADVERTISING_INTERVAL_MS = 100L
    }
}

/** An Ofo bike lock: accepts its key, then opens on 2B 4A 7C; closing it by hand notifies "J". */
class OfoLockStandIn(mac: String, private val key: ByteArray) : BleLockStandIn(mac, "ofo",
    UUID.fromString("89560001-B5A3-F393-E0A9-E50E24DCCA9E"), UUID.fromString("89560002-B5A3-F393-E0A9-E50E24DCCA9E"),
    UUID.fromString("89560003-B5A3-F393-E0A9-E50E24DCCA9E")) {

    var open = false
        private set
    private var keyAccepted = false

    override fun received(bytes: ByteArray, characteristic: UUID) {
        if (bytes.contentEquals(key)) {
            keyAccepted = true
            send("ok".toByteArray())
        } else if (keyAccepted && bytes.contentEquals(byteArrayOf(0x2B, 0x4A, 0x7C))) {
            open = true
        }
    }

    /** The rider pushes the shackle home. */
    fun close() {
        if (!open) return
        open = false
        send("J".toByteArray())
    }
}

/**
 * A Ninebot scooter on the Nordic UART service, advertising under its number ("S.100003"). Frames
 * are 5A A5 | len | src | dst | cmd | arg | payload | checksum (0xFFFF less the sum of len..payload,
 * low byte first). It tells its CPU id, unlocks and locks with the token the server derives from
 * that id, and reports its lock state (payload 00 open, 01 locked).
 */
class NinebotLockStandIn(name: String, mac: String, private val cpuId: Int, private val token: Int) : BleLockStandIn(mac, name,
    UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e"), UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e"),
    UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e")) {

    var locked = true
    var lampOn = false
        private set
    var poweredOff = false
        private set

    override fun received(bytes: ByteArray, characteristic: UUID) {
        val f = bytes.map { it.toInt() and 0xFF }
        if (f.size < 9 || f[0] != 0x5A || f[1] != 0xA5 || f.size != f[2] + 9) return
        if (checksum(f.subList(2, f.size - 2)) != f[f.size - 2] + (f[f.size - 1] shl 8)) return
        val payload = f.subList(7, f.size - 2)
        val word = if (payload.size == 2) (payload[0] shl 8) + payload[1] else -1
        when (f[5] to f[6]) {
            0x01 to 0x56 -> reply(0x01, 0x56, listOf(cpuId and 0xFF, (cpuId shr 8) and 0xFF))
            0x01 to 0xB2 -> reply(0x01, 0xB2, listOf(if (locked) 1 else 0))
            0x02 to 0x58 -> if (word == token and 0xFFFF) { locked = false; poweredOff = false }
            0x02 to 0x57 -> if (word == (token - 256) and 0xFFFF) locked = true
            0x18 to 0x01 -> lampOn = true
            0x18 to 0x00 -> lampOn = false
            0x03 to 0x79 -> { poweredOff = true; lampOn = false }
        }
    }

    private fun reply(cmd: Int, arg: Int, payload: List<Int>) {
        val body = listOf(payload.size, 0x20, 0x3E, cmd, arg) + payload
        val sum = checksum(body)
        send((listOf(0x5A, 0xA5) + body + listOf(sum and 0xFF, sum shr 8)).map { it.toByte() }.toByteArray())
    }

    private fun checksum(bytes: List<Int>) = (0xFFFF - bytes.sum()) and 0xFFFF
}

private fun ubike(n: Int): UUID = UUID.fromString("25fc000$n-4220-11e8-842f-0ed5f89f718b")

/**
 * A Tomsk bike lock, advertising as "UBike-<number>" (service 25fc0001, hash 0002, command 0003,
 * device key 0004, status 0006 and 0007). When the app subscribes it tells a fresh 4-byte device
 * key (big-endian) and its status (one byte: 01 closed, 00 open); it accepts the hash written to
 * it only if it equals [hashOf] the key, the secret it shares with the server, and then opens on
 * the command 01.
 */
class TomskLockStandIn(number: String, mac: String, private val hashOf: (Int) -> Int) : BleLockStandIn(mac, "UBike-$number",
    ubike(1), listOf(ubike(2), ubike(3)), listOf(ubike(4), ubike(6), ubike(7))) {

    var open = false
        private set
    private var deviceKey = 0
    private var hashAccepted = false

    override fun subscribed(characteristic: UUID) {
        if (characteristic == ubike(4)) {
            deviceKey = (1..Int.MAX_VALUE).random()
            hashAccepted = false
            send(ByteBuffer.allocate(4).putInt(deviceKey).array(), ubike(4))
        } else if (characteristic == ubike(6)) {
            send(status(), ubike(6))
        }
    }

    override fun received(bytes: ByteArray, characteristic: UUID) {
        if (characteristic == ubike(2)) {
            hashAccepted = bytes.size == 4 && ByteBuffer.wrap(bytes).int == hashOf(deviceKey)
        } else if (characteristic == ubike(3) && hashAccepted && bytes.contentEquals(byteArrayOf(0x01))) {
            open = true
            send(status(), ubike(6))
        }
    }

    private fun status() = byteArrayOf(if (open) 0x00 else 0x01)
}
