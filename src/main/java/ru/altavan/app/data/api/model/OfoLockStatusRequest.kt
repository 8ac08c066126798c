/*
 * Lock status report body for Gson. Status and coordinates are var, so callers can set them after
 * construction, and coordinates start at -1.0.
 */
package ru.altavan.app.data.api.model

import com.google.gson.annotations.SerializedName

data class OfoLockStatusRequest(
    @SerializedName("version") val version: Int = 1,
    @SerializedName("identifier") val identifier: String,
    @SerializedName("lockStatus") var isLockClosed: Boolean? = null,
    @SerializedName("locationLat") var locationLat: Double = -1.0,
    @SerializedName("locationLng") var locationLng: Double = -1.0,
)
