/*
 * Vehicle photo sent as Base64 text under imgDataBase64, with an optional photoType.
 */
package ru.altavan.app.data.api.model

import com.google.gson.annotations.SerializedName

data class VehicleFinishPhoto(
    @SerializedName("imgDataBase64")
    val imgDataBase64: String,
    @SerializedName("photoType")
    val photoType: VehiclePhotoType?
)
