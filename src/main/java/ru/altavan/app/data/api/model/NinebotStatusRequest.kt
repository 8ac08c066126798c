/*
 * Builds a status report for one identifier, with version 1, a null lock status and both
 * coordinates at -1.0 when left unset.
 */
package ru.altavan.app.data.api.model

import com.google.gson.annotations.SerializedName

data class NinebotStatusRequest(
    @SerializedName("version") val version: Int = 1,
    @SerializedName("identifier") val identifier: String,
    @SerializedName("lockStatus") var isLockClosed: Boolean? = null,
    @SerializedName("locationLat") var locationLat: Double = -1.0,
    @SerializedName("locationLng") var locationLng: Double = -1.0
)
