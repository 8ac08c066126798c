/*
 * Request body for a bike damage report that is filled in field by field, with Gson mapping each
 * property to the server's JSON key. Both locations start at (-1.0, -1.0), and the photo and
 * damage-type collections start empty.
 */
package ru.altavan.app.data.api.model

import com.google.gson.annotations.SerializedName

data class BikeDamagesRequestBody(

        @SerializedName("accountId") var accountId: String = "",

        @SerializedName("bikeIdentifier") var bikeNumber: String = "",

        @SerializedName("location") var bikeLocation: MapCoordinates? = MapCoordinates(-1.0, -1.0),

        @SerializedName("base64Photos") val photos: MutableList<String> = ArrayList(),

        @SerializedName("comment") var comment: String = "",

        @SerializedName("phoneLocation") var phoneLocation: MapCoordinates = MapCoordinates(-1.0, -1.0),

        @SerializedName("damageTypes") val damageBikes: MutableSet<DamageTypesBike> = LinkedHashSet()
) {
    /**
     * Only an exact length of eight passes, so "12345678" is accepted and any seven- or
     * nine-character identifier is rejected.
     */
    fun isBikeNumberCorrect() : Boolean = bikeNumber.length == 8
}
