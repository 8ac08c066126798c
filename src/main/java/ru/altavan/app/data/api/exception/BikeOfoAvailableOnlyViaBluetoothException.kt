/*
 * Server exception carrying a message, an integer bluetoothTokenHash and lockDriver.
 */
package ru.altavan.app.data.api.exception

class BikeOfoAvailableOnlyViaBluetoothException(
    message: String,
    val bluetoothTokenHash: Int,
    val lockDriver: String
) : ServerException(message)
