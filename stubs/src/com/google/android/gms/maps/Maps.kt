// Stand-in for Google Maps (com.google.android.gms.maps, play-services-maps): the served library
// draws only through Google Play services, which no machine here has, so its SupportMapFragment
// never calls back. These classes take the place of the ones the app uses (same names; the served
// model classes LatLng, LatLngBounds, VisibleRegion, CameraPosition and the *Options stay): the map
// is ready at once, keeps its markers, polylines, polygons and camera, and fires its listeners.
// Nothing is drawn: the fragment shows an empty view.
package com.google.android.gms.maps

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polygon
import com.google.android.gms.maps.model.PolygonOptions
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions
import com.google.android.gms.maps.model.VisibleRegion
import kotlin.math.pow

interface OnMapReadyCallback {
    fun onMapReady(map: GoogleMap)
}

open class SupportMapFragment : Fragment() {
    private val map = GoogleMap()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FrameLayout(inflater.context)

    /** Calls back on the main thread, after the current message, as the library does. */
    fun getMapAsync(callback: OnMapReadyCallback) {
        Handler(Looper.getMainLooper()).post { callback.onMapReady(map) }
    }
}

class CameraUpdate internal constructor(internal val apply: (CameraPosition) -> CameraPosition)

object CameraUpdateFactory {
    @JvmStatic fun newLatLngZoom(target: LatLng, zoom: Float) = CameraUpdate { CameraPosition(target, zoom, it.tilt, it.bearing) }
    @JvmStatic fun newLatLng(target: LatLng) = CameraUpdate { CameraPosition(target, it.zoom, it.tilt, it.bearing) }
    @JvmStatic fun zoomTo(zoom: Float) = CameraUpdate { CameraPosition(it.target, zoom, it.tilt, it.bearing) }
    @JvmStatic fun newCameraPosition(position: CameraPosition) = CameraUpdate { position }
    @JvmStatic fun newLatLngBounds(bounds: LatLngBounds, padding: Int) = CameraUpdate { CameraPosition(bounds.center, it.zoom, it.tilt, it.bearing) }
    @JvmStatic fun newLatLngBounds(bounds: LatLngBounds, width: Int, height: Int, padding: Int) = newLatLngBounds(bounds, padding)
}

/** The visible region is worked out from the camera for a phone screen 411 dp wide and 9:16. */
class Projection internal constructor(private val camera: CameraPosition) {
    val visibleRegion: VisibleRegion
        get() {
            val w = 360.0 * 411 / 256 / 2.0.pow(camera.zoom.toDouble())
            val h = w * 16 / 9
            val t = camera.target
            val sw = LatLng(t.latitude - h / 2, t.longitude - w / 2)
            val ne = LatLng(t.latitude + h / 2, t.longitude + w / 2)
            return VisibleRegion(sw, LatLng(sw.latitude, ne.longitude), LatLng(ne.latitude, sw.longitude), ne, LatLngBounds(sw, ne))
        }
}

class UiSettings {
    var isMyLocationButtonEnabled = true
    var isCompassEnabled = true
    var isMapToolbarEnabled = true
    var isRotateGesturesEnabled = true
}

class GoogleMap internal constructor() {
    interface OnCameraIdleListener { fun onCameraIdle() }
    interface OnCameraMoveStartedListener { fun onCameraMoveStarted(reason: Int) }
    interface OnMarkerClickListener { fun onMarkerClick(marker: Marker): Boolean }
    interface OnMapClickListener { fun onMapClick(point: LatLng) }
    interface OnPolygonClickListener { fun onPolygonClick(polygon: Polygon) }

    /** Everything on the map, newest last; a removed object leaves the list. */
    val markers = mutableListOf<Marker>()
    val polylines = mutableListOf<Polyline>()
    val polygons = mutableListOf<Polygon>()
    var cameraPosition = CameraPosition(LatLng(0.0, 0.0), 2f, 0f, 0f)
        private set
    val projection get() = Projection(cameraPosition)
    val uiSettings = UiSettings()
    var isMyLocationEnabled = false
    var mapType = 1
    private var cameraIdle: OnCameraIdleListener? = null
    private var moveStarted: OnCameraMoveStartedListener? = null
    private var markerClick: OnMarkerClickListener? = null
    private var mapClick: OnMapClickListener? = null
    private var polygonClick: OnPolygonClickListener? = null

    fun addMarker(options: MarkerOptions) = Marker(this, options).also { markers += it }
    fun addPolyline(options: PolylineOptions) = Polyline(this, options).also { polylines += it }
    fun addPolygon(options: PolygonOptions) = Polygon(this, options).also { polygons += it }
    fun clear() { markers.clear(); polylines.clear(); polygons.clear() }

    fun moveCamera(update: CameraUpdate) {
        moveStarted?.onCameraMoveStarted(REASON_DEVELOPER_ANIMATION)
        cameraPosition = update.apply(cameraPosition)
        cameraIdle?.onCameraIdle()
    }
    fun animateCamera(update: CameraUpdate) = moveCamera(update)
    fun animateCamera(update: CameraUpdate, durationMs: Int, callback: Any?) = moveCamera(update)

    fun setOnCameraIdleListener(l: OnCameraIdleListener?) { cameraIdle = l }
    fun setOnCameraMoveStartedListener(l: OnCameraMoveStartedListener?) { moveStarted = l }
    fun setOnMarkerClickListener(l: OnMarkerClickListener?) { markerClick = l }
    fun setOnMapClickListener(l: OnMapClickListener?) { mapClick = l }
    fun setOnPolygonClickListener(l: OnPolygonClickListener?) { polygonClick = l }
    fun setPadding(left: Int, top: Int, right: Int, bottom: Int) {}

    /** What a tap on the map does: a marker's listener first; a tap on no marker reaches the map. */
    fun performMarkerClick(marker: Marker) = markerClick?.onMarkerClick(marker) ?: false
    fun performMapClick(point: LatLng) = mapClick?.onMapClick(point)

    companion object {
        const val REASON_GESTURE = 1
        const val REASON_DEVELOPER_ANIMATION = 3
    }
}
