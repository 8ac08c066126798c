/*
 * Gson body for a scooter damage report. The SerializedName keys set the JSON names, so Kotlin
 * names such as bikeNumber or damageBikes can change without changing the wire format. Photos and
 * damage types are mutable containers that the caller fills in place.
 */
package ru.altavan.app.data.api.model

import com.google.gson.annotations.SerializedName

data class ScooterDamagesRequestBody(
    @SerializedName("accountId")
    var accountId: String = "",
    @SerializedName("bikeIdentifier")
    var bikeNumber: String = "",
    @SerializedName("location")
    var bikeLocation: MapCoordinates? = MapCoordinates(-1.0, -1.0),
    @SerializedName("base64Photos")
    val photos: MutableList<String> = mutableListOf(),
    @SerializedName("comment")
    var comment: String = "",
    @SerializedName("phoneLocation")
    var phoneLocation: MapCoordinates = MapCoordinates(-1.0, -1.0),
    @SerializedName("damageTypes")
    val damageBikes: MutableSet<DamageTypesScooter> = mutableSetOf()
) {
    /**
     * Checks only the length. For example, "12345678" passes, and so do any eight characters,
     * digits or not.
     */
    fun isBikeNumberCorrect(): Boolean = bikeNumber.length == 8
}
