/*
 * Request body describing the device, its OS and app version, and a latitude/longitude position.
 */
package ru.altavan.app.data.api.model

data class DeviceInfoRequestBody(
    val uniqueId: String,
    val phoneModel: String,
    val osVersion: String,
    val phoneModelType: String = "Android",
    val appVersion: String,
    val lat: Double,
    val lng: Double
)
