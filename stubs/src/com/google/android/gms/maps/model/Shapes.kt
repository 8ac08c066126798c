// Stand-in for the map objects of Google Maps (play-services-maps), which live in Google Play
// services: see ../Maps.kt. Each keeps what it was made with and leaves its map on remove().
package com.google.android.gms.maps.model

import com.google.android.gms.dynamic.ObjectWrapper
import com.google.android.gms.maps.GoogleMap

class Marker internal constructor(private val map: GoogleMap, options: MarkerOptions) {
    var position: LatLng = options.position
    var icon: BitmapDescriptor? = options.icon
        private set
    var title: String? = options.title
    var snippet: String? = options.snippet
    var isVisible = options.isVisible
    var zIndex = options.zIndex
    var tag: Any? = null
    fun setIcon(descriptor: BitmapDescriptor?) { icon = descriptor }
    fun setAnchor(u: Float, v: Float) {}
    fun showInfoWindow() {}
    fun hideInfoWindow() {}
    fun remove() { map.markers.remove(this) }
}

class Polyline internal constructor(private val map: GoogleMap, options: PolylineOptions) {
    var points: List<LatLng> = options.points.toList()
    var color = options.color
    var isVisible = options.isVisible
    var tag: Any? = null
    fun remove() { map.polylines.remove(this) }
}

class Polygon internal constructor(private val map: GoogleMap, options: PolygonOptions) {
    var points: List<LatLng> = options.points.toList()
    var holes: List<List<LatLng>> = options.holes.map { it.toList() }
    var fillColor = options.fillColor
    var strokeColor = options.strokeColor
    var isVisible = options.isVisible
    var isClickable = options.isClickable
    var tag: Any? = null
    fun remove() { map.polygons.remove(this) }
}

/** Icons are kept as what they were made from (a resource id or a bitmap); nothing decodes them. */
object BitmapDescriptorFactory {
    @JvmStatic fun fromResource(resourceId: Int) = BitmapDescriptor(ObjectWrapper.wrap(resourceId))
    @JvmStatic fun fromBitmap(image: android.graphics.Bitmap) = BitmapDescriptor(ObjectWrapper.wrap(image))
    @JvmStatic fun defaultMarker() = BitmapDescriptor(ObjectWrapper.wrap(0))
    @JvmStatic fun defaultMarker(hue: Float) = BitmapDescriptor(ObjectWrapper.wrap(hue))
}
