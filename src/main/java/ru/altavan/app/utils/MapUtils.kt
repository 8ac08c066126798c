/*
 * Provides map helpers: filling two marker-image caches keyed by vehicle signatures, measuring the
 * distance between coordinates, and rasterising a drawable into a bitmap. createMarkerImages
 * writes into maps that the caller owns and fills each one only while it is empty. A caller can
 * therefore keep the same maps and call it again without recreating the descriptors. The
 * descriptors come from BitmapDescriptorFactory, which the Maps SDK requires to be initialised
 * before use.
 */
package ru.altavan.app.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.core.content.ContextCompat
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import ru.altavan.app.R
import ru.altavan.app.data.api.model.VehicleMarkerSignatureFree
import ru.altavan.app.data.api.model.VehicleMarkerSignatureRented
import ru.altavan.app.data.api.model.VehicleModel

/**
 * Radius in metres that turns the central angle into a distance. For example, an angle of 0.001
 * rad gives about 6373 m.
 */
const val EARTH_PLANET_RADIUS: Int = 6372795

/**
 * Fills the free cache with twelve entries and the rented cache with twelve entries, six per
 * vehicle type in each. A lookup for any combination not inserted here, such as a small
 * highlighted free marker, finds no entry.
 */
fun createMarkerImages(freeVehicleMarkerImageCache: MutableMap<VehicleMarkerSignatureFree, BitmapDescriptor>, rentedVehicleMarkerImageCache: MutableMap<VehicleMarkerSignatureRented, BitmapDescriptor>) {
    // Each cache is checked separately. A non-empty map, even a partly filled one, is left exactly
    // as it is.
    if (freeVehicleMarkerImageCache.isEmpty()) {
        // The free cache has four large-marker keys per vehicle type, one for each
        // isActive/isHighlighted pair. The small isFullSize=false keys exist only with
        // isHighlighted=false.
        var signature = VehicleMarkerSignatureFree(
            isFullSize = true,
            isActive = true,
            vehicleType = VehicleModel.Type.FreeFloat,
            isHighlighted = false
        )
        // An active, unhighlighted, large bike gets the plain free marker.
        var descriptor = BitmapDescriptorFactory.fromResource(R.drawable.ic_bike_marker_free)
        freeVehicleMarkerImageCache[signature] = descriptor

        signature = VehicleMarkerSignatureFree(
            isFullSize = true,
            isActive = false,
            vehicleType = VehicleModel.Type.FreeFloat,
            isHighlighted = false
        )
        // Inactive large bikes use the same image whether highlighted or not, so highlighting
        // shows no change for them.
        descriptor = BitmapDescriptorFactory.fromResource(R.drawable.ic_bike_inactive_tooltip)
        freeVehicleMarkerImageCache[signature] = descriptor

        signature = VehicleMarkerSignatureFree(
            isFullSize = true,
            isActive = false,
            vehicleType = VehicleModel.Type.FreeFloat,
            isHighlighted = true
        )
        descriptor = BitmapDescriptorFactory.fromResource(R.drawable.ic_bike_inactive_tooltip)
        freeVehicleMarkerImageCache[signature] = descriptor

        signature = VehicleMarkerSignatureFree(
            isFullSize = true,
            isActive = true,
            vehicleType = VehicleModel.Type.FreeFloat,
            isHighlighted = true
        )
        // Active and highlighted is the only large bike combination with its own chosen image.
        descriptor = BitmapDescriptorFactory.fromResource(R.drawable.ic_bike_choosen_tooltip)
        freeVehicleMarkerImageCache[signature] = descriptor

        signature = VehicleMarkerSignatureFree(
            isFullSize = false,
            isActive = true,
            vehicleType = VehicleModel.Type.FreeFloat,
            isHighlighted = false
        )
        // The small images do not depend on vehicle type, because the scooter entries below reuse
        // these same resources.
        descriptor = BitmapDescriptorFactory.fromResource(R.drawable.ic_vehicle_small_tooltip)
        freeVehicleMarkerImageCache[signature] = descriptor

        signature = VehicleMarkerSignatureFree(
            isFullSize = false,
            isActive = false,
            vehicleType = VehicleModel.Type.FreeFloat,
            isHighlighted = false
        )
        // A small inactive marker uses the unavailable variant of the small image.
        descriptor =
            BitmapDescriptorFactory.fromResource(R.drawable.ic_vehicle_small_tooltip_unavailable)
        freeVehicleMarkerImageCache[signature] = descriptor

        //Scooter
        signature = VehicleMarkerSignatureFree(
            isFullSize = true,
            isActive = true,
            vehicleType = VehicleModel.Type.Scooter,
            isHighlighted = false
        )
        // Scooter keys still use isFullSize=true for the large marker, and only vehicleType tells them
        // apart from bikes.
        descriptor = BitmapDescriptorFactory.fromResource(R.drawable.ic_scooter_marker_free)
        freeVehicleMarkerImageCache[signature] = descriptor

        signature = VehicleMarkerSignatureFree(
            isFullSize = true,
            isActive = false,
            vehicleType = VehicleModel.Type.Scooter,
            isHighlighted = false
        )
        // As with bikes, the inactive scooter image is the same for the highlighted and
        // unhighlighted keys.
        descriptor = BitmapDescriptorFactory.fromResource(R.drawable.ic_scooter_marker_unavailable)
        freeVehicleMarkerImageCache[signature] = descriptor

        signature = VehicleMarkerSignatureFree(
            isFullSize = true,
            isActive = false,
            vehicleType = VehicleModel.Type.Scooter,
            isHighlighted = true
        )
        descriptor = BitmapDescriptorFactory.fromResource(R.drawable.ic_scooter_marker_unavailable)
        freeVehicleMarkerImageCache[signature] = descriptor

        signature = VehicleMarkerSignatureFree(
            isFullSize = true,
            isActive = true,
            vehicleType = VehicleModel.Type.Scooter,
            isHighlighted = true
        )
        // An active, highlighted scooter gets the chosen image.
        descriptor = BitmapDescriptorFactory.fromResource(R.drawable.ic_scooter_marker_choosen)
        freeVehicleMarkerImageCache[signature] = descriptor

        signature = VehicleMarkerSignatureFree(
            isFullSize = false,
            isActive = true,
            vehicleType = VehicleModel.Type.Scooter,
            isHighlighted = false
        )
        // Reuses the bike's small active image, so small bike and scooter markers look alike.
        descriptor = BitmapDescriptorFactory.fromResource(R.drawable.ic_vehicle_small_tooltip)
        freeVehicleMarkerImageCache[signature] = descriptor

        signature = VehicleMarkerSignatureFree(
            isFullSize = false,
            isActive = false,
            vehicleType = VehicleModel.Type.Scooter,
            isHighlighted = false
        )
        descriptor =
            BitmapDescriptorFactory.fromResource(R.drawable.ic_vehicle_small_tooltip_unavailable)
        freeVehicleMarkerImageCache[signature] = descriptor
    }

    // The rented cache has one key per isFullSize, vehicleType and state. NA reuses the free-vehicle
    // marker image.
    if (rentedVehicleMarkerImageCache.isEmpty()) {
        // Each vehicle type gets both sizes across the three states NA, Waiting and Ordered.
        var signature = VehicleMarkerSignatureRented(
            isFullSize = true, vehicleType = VehicleModel.Type.FreeFloat,
            state = VehicleMarkerSignatureRented.State.NA
        )
        var descriptor = BitmapDescriptorFactory.fromResource(R.drawable.ic_bike_marker_free)
        rentedVehicleMarkerImageCache[signature] = descriptor

        signature = VehicleMarkerSignatureRented(
            isFullSize = true, vehicleType = VehicleModel.Type.FreeFloat,
            state = VehicleMarkerSignatureRented.State.Waiting
        )
        // Waiting maps to the booked image and Ordered to the rented one, for each size and type.
        descriptor = BitmapDescriptorFactory.fromResource(R.drawable.ic_bike_booked_tooltip)
        rentedVehicleMarkerImageCache[signature] = descriptor

        signature = VehicleMarkerSignatureRented(
            isFullSize = true, vehicleType = VehicleModel.Type.FreeFloat,
            state = VehicleMarkerSignatureRented.State.Ordered
        )
        descriptor = BitmapDescriptorFactory.fromResource(R.drawable.ic_bike_rented_tooltip)
        rentedVehicleMarkerImageCache[signature] = descriptor

        signature = VehicleMarkerSignatureRented(
            isFullSize = false, vehicleType = VehicleModel.Type.FreeFloat,
            state = VehicleMarkerSignatureRented.State.NA
        )
        // A small NA marker reuses the free cache's small active image.
        descriptor = BitmapDescriptorFactory.fromResource(R.drawable.ic_vehicle_small_tooltip)
        rentedVehicleMarkerImageCache[signature] = descriptor

        signature = VehicleMarkerSignatureRented(
            isFullSize = false, vehicleType = VehicleModel.Type.FreeFloat,
            state = VehicleMarkerSignatureRented.State.Waiting
        )
        descriptor = BitmapDescriptorFactory
            .fromResource(R.drawable.ic_vehicle_small_tooltip_waiting)
        rentedVehicleMarkerImageCache[signature] = descriptor

        signature = VehicleMarkerSignatureRented(
            isFullSize = false, vehicleType = VehicleModel.Type.FreeFloat,
            state = VehicleMarkerSignatureRented.State.Ordered
        )
        descriptor =
            BitmapDescriptorFactory.fromResource(R.drawable.ic_vehicle_small_tooltip_rented)
        rentedVehicleMarkerImageCache[signature] = descriptor

        //Scooter
        signature = VehicleMarkerSignatureRented(
            isFullSize = true, vehicleType = VehicleModel.Type.Scooter,
            state = VehicleMarkerSignatureRented.State.NA
        )
        // A scooter in the NA state shows the same image as an active, unhighlighted free scooter.
        descriptor = BitmapDescriptorFactory.fromResource(R.drawable.ic_scooter_marker_free)
        rentedVehicleMarkerImageCache[signature] = descriptor

        signature = VehicleMarkerSignatureRented(
            isFullSize = true, vehicleType = VehicleModel.Type.Scooter,
            state = VehicleMarkerSignatureRented.State.Waiting
        )
        descriptor = BitmapDescriptorFactory.fromResource(R.drawable.ic_scooter_marker_booked)
        rentedVehicleMarkerImageCache[signature] = descriptor

        signature = VehicleMarkerSignatureRented(
            isFullSize = true, vehicleType = VehicleModel.Type.Scooter,
            state = VehicleMarkerSignatureRented.State.Ordered
        )
        descriptor = BitmapDescriptorFactory.fromResource(R.drawable.ic_scooter_marker_rented)
        rentedVehicleMarkerImageCache[signature] = descriptor

        signature = VehicleMarkerSignatureRented(
            isFullSize = false, vehicleType = VehicleModel.Type.Scooter,
            state = VehicleMarkerSignatureRented.State.NA
        )
        // The small rented scooter entries use the same three resources as the small bike entries.
        descriptor = BitmapDescriptorFactory.fromResource(R.drawable.ic_vehicle_small_tooltip)
        rentedVehicleMarkerImageCache[signature] = descriptor

        signature = VehicleMarkerSignatureRented(
            isFullSize = false, vehicleType = VehicleModel.Type.Scooter,
            state = VehicleMarkerSignatureRented.State.Waiting
        )
        descriptor = BitmapDescriptorFactory
            .fromResource(R.drawable.ic_vehicle_small_tooltip_waiting)
        rentedVehicleMarkerImageCache[signature] = descriptor

        signature = VehicleMarkerSignatureRented(
            isFullSize = false, vehicleType = VehicleModel.Type.Scooter,
            state = VehicleMarkerSignatureRented.State.Ordered
        )
        descriptor =
            BitmapDescriptorFactory.fromResource(R.drawable.ic_vehicle_small_tooltip_rented)
        rentedVehicleMarkerImageCache[signature] = descriptor
    }
}

// Great-circle distance in metres (spherical law of cosines)
fun getDistance(firstPoint: LatLng, secondPoint: LatLng): Double {
    // Degrees to radians: 180 becomes π.
    val lat1: Double = firstPoint.latitude * Math.PI / 180
    val lat2: Double = secondPoint.latitude * Math.PI / 180
    val long1: Double = firstPoint.longitude * Math.PI / 180
    val long2: Double = secondPoint.longitude * Math.PI / 180
    // Clamping keeps the cosine term within [-1, 1], since rounding for identical or antipodal
    // points can push it just outside and acos would then give NaN. Example: two points on the
    // equator one degree of longitude apart give cos(0.017453) ≈ 0.99985, an angle of 0.017453
    // rad, and 6372795 × 0.017453 ≈ 111,226 m.
    val ad: Double =
        Math.acos((Math.sin(lat1) * Math.sin(lat2) + Math.cos(lat1) * Math.cos(lat2) * Math.cos(long1 - long2)).coerceIn(-1.0, 1.0))
    val dist: Double = EARTH_PLANET_RADIUS * ad
    // acos returns 0..π, so the result ranges from 0 up to about 20,021 km for opposite points.
    return Math.abs(dist)
}

fun getBitmapFromVector(context: Context, drawableId: Int): Bitmap {
    // The !! turns a null drawable into a NullPointerException.
    val drawable = ContextCompat.getDrawable(context, drawableId)!!
    // The size comes from the drawable's intrinsic pixel dimensions, and ARGB_8888 keeps
    // transparency around the shape. A drawable with no intrinsic size (-1) or zero size makes
    // createBitmap throw.
    val bitmap = Bitmap.createBitmap(drawable.intrinsicWidth, drawable.intrinsicHeight, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    // Bounds must be set before draw. The default bounds are empty and would draw nothing, while
    // these stretch the drawable over the whole bitmap.
    drawable.setBounds(0, 0, canvas.width, canvas.height)
    drawable.draw(canvas)

    return bitmap
}
