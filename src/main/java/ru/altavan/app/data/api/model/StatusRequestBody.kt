/*
 * Immutable value holder bundling a version, identifier, status string, latitude/longitude pair
 * and integer token.
 */
package ru.altavan.app.data.api.model

data class StatusRequestBody(
    val version: Int,
    val identifier: String,
    val statusHex: String,
    val locationLat: Double,
    val locationLng: Double,
    val bluetoothToken: Int
)
