/*
 * Holds one entry as Gson reads it from a JSON object, with each property bound by @SerializedName
 * to the JSON key of the same name. Every property is nullable, so a key that is absent from the
 * JSON leaves its property null.
 */
package ru.altavan.app.data.api.model

import com.google.gson.annotations.SerializedName

/**
 * The date-times arrive as plain strings and location as a nested MapCoordinates object, and none
 * of them is parsed or checked here.
 */
data class UserEntries(
    @SerializedName("id") val id: String?,
    @SerializedName("reasonDescriptions") val reasonDescriptions: List<String>?,
    @SerializedName("transportIdentifier") val transportIdentifier: String?,
    @SerializedName("photos") val photos: List<String>?,
    @SerializedName("comment") val comment: String?,
    @SerializedName("audioComment") val audioComment: String?,
    @SerializedName("location") val location: MapCoordinates?,
    @SerializedName("modifyDateTimeUtc") val modifyDateTimeUtc: String?,
    @SerializedName("isArchive") val isArchive: Boolean?,
    @SerializedName("operator") val operator: String?,
    @SerializedName("state") val state: String?,
    @SerializedName("phoneNumber") val phoneNumber: String?,
    @SerializedName("createDateTimeUtc") val createDateTimeUtc: String?,
    @SerializedName("requestNumberFormat") val requestNumberFormat: String?,
    @SerializedName("vendorId") val vendorId: String?,
    @SerializedName("requestNumber") val requestNumber: Int?,
    @SerializedName("withoutPriority") val withoutPriority: Boolean?
)
