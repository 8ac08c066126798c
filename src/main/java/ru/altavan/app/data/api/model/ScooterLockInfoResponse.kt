/*
 * Lock details parsed by Gson. The raw mac and token stay private and are read only through the
 * normalizing getters below.
 */
package ru.altavan.app.data.api.model

import com.google.gson.annotations.SerializedName
import java.util.Locale

data class ScooterLockInfoResponse(
    @SerializedName("mac")
    private val _mac: String,
    @SerializedName("token")
    private val _token: String,
    @SerializedName("code")
    val code: String
) {
    /**
     * Recomputed on each read, so "aa:bb" is returned as "AA:BB".
     */
    val mac: String
        get() = _mac.uppercase(Locale.getDefault())

    /**
     * Removes every colon, so "01:02:03" reads as "010203".
     */
    val token: String
        get() = _token.replace(":", "")
}
