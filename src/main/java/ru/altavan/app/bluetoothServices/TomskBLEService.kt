/*
 * Holds one BluetoothGatt connection to a bike lock for a client bound in the same process. The
 * client calls initialize to get the adapter, then connect with the lock's MAC address.
 * gattCallback turns each GATT event into a broadcast limited to this package. Characteristics can
 * only be found after the services-discovered broadcast, because before discovery getService finds
 * nothing. bluetoothGatt and deviceAddress are the shared state: connect reuses or replaces the
 * connection, disconnect keeps the object for a later reconnect, and unbinding closes it.
 */
package ru.altavan.app.bluetoothServices

import android.annotation.SuppressLint
import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import android.util.Log
import java.util.UUID
import ru.altavan.app.utils.SampleGattAttributes

/**
 * Bound GATT client of the Tomsk "UBike-" lock (service and characteristics in
 * SampleGattAttributes). It reports connection, discovery, notifications and writes as local
 * broadcasts to the activity that binds it.
 */
@SuppressLint("MissingPermission")
class TomskBLEService : Service() {

    /**
     * These action and extra names are the whole protocol with the receiving screen, so its intent
     * filter and extra reads must use the same strings.
     */
    companion object {
        const val ACTION_GATT_CONNECTED = "ru.altavan.app.tomsk.ACTION_GATT_CONNECTED"
        const val ACTION_GATT_DISCONNECTED = "ru.altavan.app.tomsk.ACTION_GATT_DISCONNECTED"
        const val ACTION_GATT_SERVICES_DISCOVERED = "ru.altavan.app.tomsk.ACTION_GATT_SERVICES_DISCOVERED"
        const val ACTION_DATA_AVAILABLE = "ru.altavan.app.tomsk.ACTION_DATA_AVAILABLE"
        const val ACTION_DATA_ON_CHARACTERISTIC_WRITE = "ru.altavan.app.tomsk.ACTION_DATA_ON_CHARACTERISTIC_WRITE"
        const val EXTRA_DATA = "ru.altavan.app.tomsk.EXTRA_DATA"
        const val EXTRA_STATUS_DATA = "ru.altavan.app.tomsk.EXTRA_STATUS_DATA"
        const val EXTRA_WRITE_CHARACTERISTIC_OK = "ru.altavan.app.tomsk.EXTRA_WRITE_CHARACTERISTIC_OK"

        /** Command byte written to CLIENT_COMMAND to open the lock. */
        private const val COMMAND_OPEN: Byte = 0x01
        private val TAG = TomskBLEService::class.java.simpleName
    }

    /**
     * onBind returns this binder, so a client in the same process gets the service object itself
     * and calls its methods directly.
     */
    inner class LocalBinder : Binder() {
        val service: TomskBLEService get() = this@TomskBLEService
    }

    private val binder = LocalBinder()
    /**
     * Null until initialize succeeds; connect returns false while it is null.
     */
    private var bluetoothAdapter: BluetoothAdapter? = null
    private var bluetoothGatt: BluetoothGatt? = null
    /**
     * The address of the last connect, kept after close; it is compared with the next address to
     * decide whether to reuse bluetoothGatt.
     */
    private var deviceAddress: String? = null
    /**
     * Used only in the connect log line.
     */
    private var bikeNumber = ""

    private val gattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            // Discovery starts as soon as the link is up; its result arrives in
            // onServicesDiscovered.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                broadcast(Intent(ACTION_GATT_CONNECTED))
                gatt.discoverServices()
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                broadcast(Intent(ACTION_GATT_DISCONNECTED))
            }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            // A failed discovery sends no broadcast, so the client hears nothing further about it.
            if (status == BluetoothGatt.GATT_SUCCESS) broadcast(Intent(ACTION_GATT_SERVICES_DISCOVERED))
        }

        override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            if (status == BluetoothGatt.GATT_SUCCESS) broadcastData(characteristic)
        }

        // Notifications and successful reads both go through broadcastData, so the receiver cannot
        // tell which of the two produced a value.
        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            broadcastData(characteristic)
        }

        override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            // Every write result is broadcast, success or not; the boolean extra carries the
            // outcome.
            broadcast(Intent(ACTION_DATA_ON_CHARACTERISTIC_WRITE)
                .putExtra(EXTRA_WRITE_CHARACTERISTIC_OK, status == BluetoothGatt.GATT_SUCCESS))
        }
    }

    override fun onBind(intent: Intent): IBinder = binder

    override fun onUnbind(intent: Intent): Boolean {
        // Releasing the GATT client on unbind means the next connect builds a new one, even to the
        // same address.
        close()
        return super.onUnbind(intent)
    }

    fun initialize(): Boolean {
        // The safe cast turns a missing Bluetooth service into a false return instead of an
        // exception.
        val manager = getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager ?: return false
        bluetoothAdapter = manager.adapter
        return bluetoothAdapter != null
    }

    /** Number of the bike whose "UBike-" lock is being opened. */
    fun setUpBike(number: String) {
        bikeNumber = number
    }

    /**
     * Connects to the lock with this MAC address, reusing the connection to the same address.
     * A null address (no lock found yet) does nothing.
     */
    fun connect(address: String?): Boolean {
        val adapter = bluetoothAdapter
        if (adapter == null || address == null) return false
        // Same address with a live GATT object: reconnect that object rather than opening a second
        // GATT client.
        if (address == deviceAddress && bluetoothGatt != null) return bluetoothGatt!!.connect()
        // The old client is closed before being replaced, so its callbacks stop arriving.
        bluetoothGatt?.close()
        val device: BluetoothDevice = adapter.getRemoteDevice(address)
        // autoConnect is false, which makes this a direct connection attempt to the device.
        bluetoothGatt = device.connectGatt(this, false, gattCallback)
        deviceAddress = address
        Log.d(TAG, "connect UBike-$bikeNumber at $address")
        return bluetoothGatt != null
    }

    fun disconnect() {
        // bluetoothGatt is kept, so a later connect to the same address reuses it through
        // connect().
        bluetoothGatt?.disconnect()
    }

    private fun close() {
        bluetoothGatt?.close()
        bluetoothGatt = null
    }

    /**
     * When the service or characteristic is not found, this returns a new characteristic with the
     * requested UUID that is attached to no service.
     */
    fun getCharacteristic(serviceUuid: UUID, characteristicUuid: UUID): BluetoothGattCharacteristic =
        bluetoothGatt?.getService(serviceUuid)?.getCharacteristic(characteristicUuid)
            ?: BluetoothGattCharacteristic(characteristicUuid, 0, 0)

    /** Turns notifications on and writes the Client Characteristic Configuration descriptor. */
    fun setCharacteristicNotification(characteristic: BluetoothGattCharacteristic, enabled: Boolean): Boolean {
        val gatt = bluetoothGatt ?: return false
        // If the local notification switch fails, the descriptor is not written and the call
        // returns false.
        if (!gatt.setCharacteristicNotification(characteristic, enabled)) return false
        val descriptor = characteristic.getDescriptor(UUID.fromString(SampleGattAttributes.CLIENT_CHARACTERISTIC_CONFIG))
            ?: return true
        descriptor.value = if (enabled) BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            else BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE
        // The descriptor write completes asynchronously; true only means the request was queued.
        return gatt.writeDescriptor(descriptor)
    }

    fun writeCharacteristic(characteristic: BluetoothGattCharacteristic): Boolean =
        bluetoothGatt?.writeCharacteristic(characteristic) ?: false

    /** Writes the open command to CLIENT_COMMAND. */
    fun openLock(): Boolean {
        val characteristic = getCharacteristic(SampleGattAttributes.mainService,
            SampleGattAttributes.UUID_CHARACTERISTIC_CLIENT_COMAND)
        // The value is the single byte 0x01; the outcome comes back as
        // ACTION_DATA_ON_CHARACTERISTIC_WRITE.
        characteristic.value = byteArrayOf(COMMAND_OPEN)
        return writeCharacteristic(characteristic)
    }

    /** Big-endian bytes to Int, e.g. [01, 02, 03, 04] gives 0x01020304. */
    fun convertByteToInt(bytes: ByteArray): Int =
        bytes.fold(0) { acc, b -> (acc shl 8) or (b.toInt() and 0xFF) }

    /**
     * DEVICE_KEY goes out as EXTRA_DATA bytes, STATUS1/STATUS2 as a hex EXTRA_STATUS_DATA; the
     * other extra is sent empty, since the receiver reads both.
     */
    private fun broadcastData(characteristic: BluetoothGattCharacteristic) {
        // A null value becomes an empty array, so both extras are still present.
        val value = characteristic.value ?: ByteArray(0)
        val intent = Intent(ACTION_DATA_AVAILABLE)
        // The token characteristic is sent as raw bytes; any other characteristic is sent as hex
        // text.
        if (characteristic.uuid == SampleGattAttributes.UUID_CHARACTERISTIC_BL_TOKEN) {
            intent.putExtra(EXTRA_DATA, value).putExtra(EXTRA_STATUS_DATA, "")
        } else {
            // Each byte becomes two uppercase hex digits, e.g. bytes 0x0A, 0xFF give "0AFF".
            intent.putExtra(EXTRA_STATUS_DATA, value.joinToString("") { "%02X".format(it) })
                .putExtra(EXTRA_DATA, ByteArray(0))
        }
        broadcast(intent)
    }

    private fun broadcast(intent: Intent) {
        // setPackage sends the broadcast only to receivers in this app.
        sendBroadcast(intent.setPackage(packageName))
    }
}
