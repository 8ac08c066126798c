/*
 * Wraps one page of entries from a JSON response, with paging counts, the entries as UserEntries,
 * any errors as UserHandlingError and a succeeded flag.
 */
package ru.altavan.app.data.api.model

import com.google.gson.annotations.SerializedName

/**
 * entries is declared non-null, yet Gson does not enforce Kotlin nullability, so a missing key can
 * still leave it null.
 */
data class UserHandling(
    @SerializedName("defaultVendor") val defaultVendor: String?,
    @SerializedName("totalPages") val totalPages: Int?,
    @SerializedName("totalItems") val totalItems: Int?,
    @SerializedName("currentPage") val currentPage: Int?,
    @SerializedName("itemsOnPage") val itemsOnPage: Int?,
    @SerializedName("entries") val entries: List<UserEntries>,
    @SerializedName("errors") val errors: List<UserHandlingError>?,
    @SerializedName("succeeded") val succeeded: Boolean?
)
