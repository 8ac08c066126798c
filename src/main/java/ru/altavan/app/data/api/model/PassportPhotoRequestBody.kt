/*
 * Sends one photo string and its PhotoType under the JSON names passportImage and
 * passportScanType.
 */
package ru.altavan.app.data.api.model

import com.google.gson.annotations.SerializedName

data class PassportPhotoRequestBody(
    @SerializedName("passportImage")
    val photo: String,

    @SerializedName("passportScanType")
    val photoType: PhotoType
)
