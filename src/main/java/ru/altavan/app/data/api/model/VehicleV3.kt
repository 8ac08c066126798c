/*
 * Holds one vehicle entry read from the short JSON keys id, md and l.
 */
package ru.altavan.app.data.api.model

import com.google.gson.annotations.SerializedName

data class VehicleV3(
    @SerializedName("id")
    val id: String = "",
    @SerializedName("md")
    val md: String,
    @SerializedName("l")
    var location: MapCoordinates = MapCoordinates()
)
