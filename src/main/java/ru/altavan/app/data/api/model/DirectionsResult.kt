/*
 * Holds a route as a list of coordinate points, plus an integer duration and distance.
 */
package ru.altavan.app.data.api.model

class DirectionsResult(
    val points: List<MapCoordinates>,
    val duration: Int,
    val distance: Int
)
