// Stand-in for GoogleDirectionLibrary (com.akexorcist.googledirection) 1.1.x, not served by any
// registry here: the members this project calls.
package com.akexorcist.googledirection.model

import com.google.android.gms.maps.model.LatLng

/** The answer to a direction request. */
class Direction internal constructor(
    /** Whether a route was found. */
    val isOK: Boolean,
    val routeList: List<Route>
)

/** One way from the origin to the destination. */
class Route internal constructor(val legList: List<Leg>)

/** A part of a route between two stops. */
class Leg internal constructor(
    /** In metres. */
    val distance: Info,
    /** In seconds. */
    val duration: Info,
    /** The points of the leg's path, from its start to its end. */
    val directionPoint: List<LatLng>
)

/** A measured quantity; [value] is a whole number in the quantity's unit. */
class Info internal constructor(val value: String)
