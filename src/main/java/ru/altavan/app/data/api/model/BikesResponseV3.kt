/*
 * Response that lists V3 vehicles, with errors set to an empty ErrorVehicle when Kotlin code
 * builds it without that argument.
 */
package ru.altavan.app.data.api.model

import com.google.gson.annotations.SerializedName

data class BikesResponseV3(
    @SerializedName("bikes")
    val bikes: List<VehicleV3>,

    @SerializedName("errors")
    val errors: ErrorVehicle = ErrorVehicle()
)
