/*
 * Four string fields read by Gson from identically named JSON keys, annotated so renaming a
 * property keeps that mapping.
 */
package ru.altavan.app.data.api.model

import com.google.gson.annotations.SerializedName

data class TrackerInfoResponse(
    @SerializedName("bikeIdentifier") val bikeIdentifier: String,
    @SerializedName("mac") val mac: String,
    @SerializedName("token") val token: String,
    @SerializedName("code") val code: String
)
