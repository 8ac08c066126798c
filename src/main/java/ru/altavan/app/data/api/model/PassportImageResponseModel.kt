/*
 * Maps one passport image JSON object by explicit field names; type is nullable, so it may be
 * absent.
 */
package ru.altavan.app.data.api.model

import com.google.gson.annotations.SerializedName

data class PassportImageResponseModel(
    @SerializedName("path")
    val path: String,
    @SerializedName("type")
    val type: PassportImageType?,
    @SerializedName("isGood")
    val isGood: Boolean
)
