/*
 * Holds the UUIDs of a custom BLE service and its characteristics, plus a name table for UUID
 * strings. The `UUID` fields are parsed once when the object is created. Assigning new text to the
 * string fields later does not change the matching `UUID` values.
 */
package ru.altavan.app.utils

import java.util.UUID

object SampleGattAttributes {
    var mainService = UUID.fromString("25fc0001-4220-11e8-842f-0ed5f89f718b")
    var CLIENT_CHARACTERISTIC_HASH = "25fc0002-4220-11e8-842f-0ed5f89f718b"
    var CLIENT_CHARACTERISTIC_CLIENT_COMAND = "25fc0003-4220-11e8-842f-0ed5f89f718b"
    var CLIENT_CHARACTERISTIC_DEVICE_KEY = "25fc0004-4220-11e8-842f-0ed5f89f718b"
    var UUID_CHARACTERISTIC_CLIENT_HASH = UUID.fromString(CLIENT_CHARACTERISTIC_HASH)
    var UUID_CHARACTERISTIC_CLIENT_COMAND = UUID.fromString(CLIENT_CHARACTERISTIC_CLIENT_COMAND)
    var UUID_CHARACTERISTIC_BL_TOKEN = UUID.fromString(CLIENT_CHARACTERISTIC_DEVICE_KEY)
    var UUID_CHARACTERISTIC_RESPONSE = UUID.fromString("25fc0005-4220-11e8-842f-0ed5f89f718b")
    var UUID_CHARACTERISTIC_STATUS1 = UUID.fromString("25fc0006-4220-11e8-842f-0ed5f89f718b")
    var UUID_CHARACTERISTIC_STATUS2 = UUID.fromString("25fc0007-4220-11e8-842f-0ed5f89f718b")
    var UUID_CHARACTERISTIC_PROTOCOL_VERSION = UUID.fromString("25fc0008-4220-11e8-842f-0ed5f89f718b")
    var UUID_CHARACTERISTIC_DEVICE_HEALTH = UUID.fromString("25fc0009-4220-11e8-842f-0ed5f89f718b")

    /**
     * The map holds no entries when it is created, so `lookup` gives the default name until
     * something fills it.
     */
    val attributes = HashMap<String, String>()


    /**
     * 0x2902 is the standard Client Characteristic Configuration descriptor, which a client writes
     * to turn on notifications.
     */
    var CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb"
    var HEART_RATE_MEASUREMENT = "00002a37-0000-1000-8000-00805f9b34fb"

    fun lookup(uuid: String, defaultName: String): String {
        // Keys must be UUID strings exactly as stored, including their letter case.
        val name = attributes[uuid]
        return name ?: defaultName
    }
}
