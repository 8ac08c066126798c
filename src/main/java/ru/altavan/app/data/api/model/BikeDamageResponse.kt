/*
 * Holds one damage type from the server with its isEnable flag; Gson reads the damage type from
 * the JSON key damageType.
 */
package ru.altavan.app.data.api.model

import com.google.gson.annotations.SerializedName

data class BikeDamageResponse(
    @SerializedName("damageType")
    val damageTypesBike: DamageTypesBike?,

    @SerializedName("isEnable")
    val isEnable: Boolean,
)
