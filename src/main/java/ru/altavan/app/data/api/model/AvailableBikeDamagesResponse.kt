/*
 * Reads the list of bike damages from the JSON key "entries".
 */
package ru.altavan.app.data.api.model

import com.google.gson.annotations.SerializedName

data class AvailableBikeDamagesResponse(
    @SerializedName("entries")
    val bikeDamages: List<BikeDamageResponse>
)
