/*
 * Scooter counterpart of OpenBikeRequestBodyBl, with the same keys except scooterIdentifier in
 * place of bikeIdentifier.
 */
package ru.altavan.app.data.api.model

import com.google.gson.annotations.SerializedName

class OpenScooterRequestBodyBl(
    val scooterIdentifier: String,
    @SerializedName("locationLat") val latitude: Double,
    @SerializedName("locationLng") val longitude: Double,
    val bluetoothToken: Int,
    @SerializedName("isQrCode") val qrScanned: Boolean
)
