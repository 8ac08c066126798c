/*
 * Describes a zone like ZoneEntriesResponse, adding southEast and northWest corners, capacity
 * counts and a description.
 */
package ru.altavan.app.data.api.model

/**
 * Every parameter has a default, so a missing capacity key stays 0, while an explicit JSON null
 * becomes null.
 */
class ZoneUsesEntriesResponse(
    val id: String = "",
    val name: String = "",
    val areaId: String = "",
    val type: ZoneType? = null,
    val center: MapCoordinates = MapCoordinates(),
    val southEast: MapCoordinates? = MapCoordinates(),
    val northWest: MapCoordinates? = MapCoordinates(),
    val endRules: String = "",
    val parkingForModels: List<String> = emptyList(),
    val coordinates: List<MapCoordinates> = emptyList(),
    val imgUrl: String? = null,
    val pinImgUrl: String? = null,
    var capacity: Int? = 0,
    val capacityThreshold: Int? = 0,
    val capacityTransportationCount: Int? = 0,
    val restricted: Boolean = false,
    val description: String? = null
)
