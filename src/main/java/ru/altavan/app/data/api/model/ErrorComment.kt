/*
 * One error key with its list of message strings, and both fields default to empty.
 */
package ru.altavan.app.data.api.model

import com.google.gson.annotations.SerializedName

data class ErrorComment(
    @SerializedName("key") val key: String = "",
    @SerializedName("value") val value: List<String> = emptyList()
)
