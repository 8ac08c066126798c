/*
 * Bike-open request body. Gson writes the coordinates and flags under their annotated keys, and
 * both flags default to false.
 */
package ru.altavan.app.data.api.model

import com.google.gson.annotations.SerializedName

class OpenBikeRequestBody(
    val bikeIdentifier: String,
    @SerializedName("locationLat") val latitude: Double,
    @SerializedName("locationLng") val longitude: Double,
    @SerializedName("isQrCode") val qrScanned: Boolean = false,
    @SerializedName("withInsurance") val withInsurance: Boolean = false
)
