/*
 * Pairs a named place and its region with map coordinates.
 */
package ru.altavan.app.data.api.model

class LocationByNameResult(
    val coordinates: MapCoordinates,
    val name: String,
    val region: String
)
