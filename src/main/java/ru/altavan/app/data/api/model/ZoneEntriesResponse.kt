/*
 * Describes one zone, read from JSON keys equal to the property names; every parameter has a
 * default, so keys missing from the JSON keep those defaults.
 */
package ru.altavan.app.data.api.model

class ZoneEntriesResponse(
    val id: String = "",
    val name: String = "",
    val areaId: String = "",
    val type: ZoneType? = null,
    val center: MapCoordinates = MapCoordinates(),
    val endRules: String = "",
    val parkingForModels: List<String> = emptyList(),
    val coordinates: List<MapCoordinates> = emptyList(),
    val imgUrl: String? = null,
    val pinImgUrl: String? = null,
    val restricted: Boolean = false
)
