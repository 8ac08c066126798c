/*
 * Body for starting a scooter order. scooterIdentifier has no annotation, so it is sent under its
 * own property name. Insurance stays off unless the caller sets withInsurance.
 */
package ru.altavan.app.data.api.model

import com.google.gson.annotations.SerializedName

data class ScooterOrderRequestBody(
    val scooterIdentifier: String,
    @SerializedName("locationLat")
    val latitude: Double,
    @SerializedName("locationLng")
    val longitude: Double,
    @SerializedName("isQrCode")
    val qrScanned: Boolean,
    @SerializedName("withInsurance")
    val withInsurance: Boolean = false
)
