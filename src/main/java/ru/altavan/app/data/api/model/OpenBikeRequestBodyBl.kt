/*
 * Bike-open body with an Int bluetoothToken. The QR flag must be passed, and no insurance field is
 * sent.
 */
package ru.altavan.app.data.api.model

import com.google.gson.annotations.SerializedName

class OpenBikeRequestBodyBl(
    val bikeIdentifier: String,
    @SerializedName("locationLat") val latitude: Double,
    @SerializedName("locationLng") val longitude: Double,
    val bluetoothToken: Int,
    @SerializedName("isQrCode") val qrScanned: Boolean
)
