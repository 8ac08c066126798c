/*
 * A success flag plus a scooter list, both required and with no defaults.
 */
package ru.altavan.app.data.api.model

import com.google.gson.annotations.SerializedName

data class FreeScootersResponseModel(
    @SerializedName("succeeded") val succeeded: Boolean,
    @SerializedName("scooters") val scooters: List<VehicleResponse>
)
