/*
 * Gson-parsed lock details whose getters normalise the raw MAC and token on every read.
 */
package ru.altavan.app.data.api.model

import com.google.gson.annotations.SerializedName

data class OfoLockInfoResponse(
    @SerializedName("mac") private val _mac: String,
    @SerializedName("token") private val _token: String,
    @SerializedName("code") val code: String
) {
    val mac get() = _mac.toUpperCase()
    /**
     * E.g. "A1:B2" reads as "A1B2".
     */
    val token get() = _token.replace(":", "")
}
