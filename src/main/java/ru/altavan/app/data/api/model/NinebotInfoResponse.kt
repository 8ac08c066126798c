/*
 * Reads a mac and token from JSON and exposes both normalized again on every access.
 */
package ru.altavan.app.data.api.model

import com.google.gson.annotations.SerializedName

data class NinebotInfoResponse(
        @SerializedName("mac") private val _mac: String,
        @SerializedName("token") private val _token: String
) {
    val mac get() = _mac.toUpperCase()
    /**
     * For example, "ab:cd:ef" is read as "abcdef".
     */
    val token get() = _token.replace(":", "")
}
