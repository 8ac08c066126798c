/*
 * Reads the list of scooter damages from the JSON key "entries".
 */
package ru.altavan.app.data.api.model

import com.google.gson.annotations.SerializedName

data class AvailableScooterDamagesResponse(
    @SerializedName("entries")
    val scooterDamages: List<ScooterDamageResponse>
)
