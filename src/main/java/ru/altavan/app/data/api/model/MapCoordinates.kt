/*
 * Latitude and longitude pair serialized as lat and lng, buildable from a Maps LatLng or an
 * Android Location.
 */
package ru.altavan.app.data.api.model

import android.location.Location

import com.google.android.gms.maps.model.LatLng
import com.google.gson.annotations.SerializedName

data class MapCoordinates constructor(@SerializedName("lat") var latitude: Double, @SerializedName("lng") var longitude: Double) {

    /**
     * The pair (-1, -1) marks no known position, which isUndefined tests for.
     */
    constructor() : this(-1.00, -1.00)

    constructor(latLng: LatLng) : this(latLng.latitude, latLng.longitude)

    constructor(location: Location) : this(location.latitude, location.longitude)

    val isUndefined: Boolean
        get() = latitude == -1.0 && longitude == -1.0
}
