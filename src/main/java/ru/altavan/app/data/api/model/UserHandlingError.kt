/*
 * Pairs a key with a list of message strings, both nullable.
 */
package ru.altavan.app.data.api.model

import com.google.gson.annotations.SerializedName

data class UserHandlingError(
    @SerializedName("key") val key: String?,
    @SerializedName("value") val value: List<String>?
)
