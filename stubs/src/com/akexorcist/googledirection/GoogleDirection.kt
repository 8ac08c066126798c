// Stand-in for GoogleDirectionLibrary (com.akexorcist.googledirection) 1.1.x, not served by any
// registry here: the members this project calls. There is no Directions service to ask, so the
// route is worked out here: a straight walking line between the two points.
package com.akexorcist.googledirection

import com.akexorcist.googledirection.model.Direction
import com.akexorcist.googledirection.model.Info
import com.akexorcist.googledirection.model.Leg
import com.akexorcist.googledirection.model.Route
import com.google.android.gms.maps.model.LatLng
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.roundToLong
import kotlin.math.sin
import kotlin.math.sqrt

object GoogleDirection {
    /** Starts a direction request; [serverKey] is kept with it. */
    @JvmStatic
    fun withServerKey(serverKey: String): DirectionRequest = DirectionRequest(serverKey)
}

/**
 * A request for the way between [from] and [to]. The route is a straight line of a few evenly
 * spaced points; its distance is the great-circle (haversine) distance in metres and its duration
 * the time to walk it at 1.4 m/s, in seconds.
 */
class DirectionRequest internal constructor(@Suppress("unused") private val serverKey: String) {
    private var origin: LatLng? = null
    private var destination: LatLng? = null
    private var transportMode: String = "driving"

    fun from(origin: LatLng): DirectionRequest = apply { this.origin = origin }

    fun to(destination: LatLng): DirectionRequest = apply { this.destination = destination }

    fun transportMode(transportMode: String): DirectionRequest = apply { this.transportMode = transportMode }

    /** Works out the route and hands it to [callback] before returning. */
    fun execute(callback: DirectionCallback) {
        val start = origin
        val end = destination
        if (start == null || end == null) {
            callback.onDirectionFailure(IllegalStateException("Both from() and to() must be set"))
            return
        }
        val metres = haversineMetres(start, end).roundToLong()
        val seconds = (metres / WALKING_SPEED_M_PER_S).roundToLong()
        val points = (0 until POINT_COUNT).map { i ->
            val f = i.toDouble() / (POINT_COUNT - 1)
            LatLng(
                start.latitude + (end.latitude - start.latitude) * f,
                start.longitude + (end.longitude - start.longitude) * f
            )
        }
        val leg = Leg(Info(metres.toString()), Info(seconds.toString()), points)
        val direction = Direction(true, listOf(Route(listOf(leg))))
        callback.onDirectionSuccess(direction, rawBody(metres, seconds, points))
    }

    private fun rawBody(metres: Long, seconds: Long, points: List<LatLng>): String {
        val path = JSONArray()
        points.forEach { path.put(JSONObject().put("lat", it.latitude).put("lng", it.longitude)) }
        val leg = JSONObject()
            .put("distance", JSONObject().put("value", metres))
            .put("duration", JSONObject().put("value", seconds))
            .put("path", path)
        return JSONObject()
            .put("status", "OK")
            .put("mode", transportMode)
            .put("routes", JSONArray().put(JSONObject().put("legs", JSONArray().put(leg))))
            .toString()
    }

    private companion object {
        const val EARTH_RADIUS_M = 6_371_000.0
        const val WALKING_SPEED_M_PER_S = 1.4
        const val POINT_COUNT = 5

        fun haversineMetres(a: LatLng, b: LatLng): Double {
            val lat1 = Math.toRadians(a.latitude)
            val lat2 = Math.toRadians(b.latitude)
            val dLat = lat2 - lat1
            val dLng = Math.toRadians(b.longitude - a.longitude)
            val h = sin(dLat / 2) * sin(dLat / 2) + cos(lat1) * cos(lat2) * sin(dLng / 2) * sin(dLng / 2)
            return 2 * EARTH_RADIUS_M * asin(sqrt(h.coerceIn(0.0, 1.0)))
        }
    }
}
