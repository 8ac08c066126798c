/*
 * Request body pairing a device's unique id with its push token.
 */
package ru.altavan.app.data.api.model

import com.google.gson.annotations.SerializedName

data class PushTokenBody(
    @SerializedName("deviceUniqueId") val deviceUniqueId: String,
    @SerializedName("deviceToken") val deviceToken: String
)
