/*
 * Response that carries the Bluetooth token hash as a single integer.
 */
package ru.altavan.app.data.api.model

data class BluetoothTokenResponse(val bluetoothTokenHash: Int)
