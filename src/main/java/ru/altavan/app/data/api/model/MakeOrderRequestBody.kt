/*
 * Order request body; coordinates go out as JSON keys locationLat and locationLng.
 */
package ru.altavan.app.data.api.model

import com.google.gson.annotations.SerializedName

class MakeOrderRequestBody(
    val bikeIdentifier: String,

    @SerializedName("locationLat") val latitude: Double,
    @SerializedName("locationLng") val longitude: Double
)
