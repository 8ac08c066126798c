/*
 * Data class of marker display options for a free vehicle; every field except isHighlighted has a
 * default.
 */
package ru.altavan.app.data.api.model

data class VehicleMarkerSignatureFree(
	val isFullSize: Boolean = true,
	val isActive: Boolean = true,
	val vehicleType: VehicleModel.Type = VehicleModel.Type.FreeFloat,
	val isHighlighted: Boolean,
)
