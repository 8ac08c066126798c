/*
 * Body for finishing a scooter order, with the position sent as separate locationLat and
 * locationLng keys. By default Gson leaves a null photos list out of the JSON.
 */
package ru.altavan.app.data.api.model

import com.google.gson.annotations.SerializedName

data class ScooterFinishOrderRequestBody(
    @SerializedName("scooterIdentifier")
    val scooterIdentifier: String,
    @SerializedName("locationLat")
    val latitude: Double,
    @SerializedName("locationLng")
    val longitude: Double,
    @SerializedName("photos")
    val photos: List<VehicleFinishPhoto>?
)
