/*
 * Gson reads the damageType key into damageTypes, and reads isEnable under its own name.
 */
package ru.altavan.app.data.api.model

import com.google.gson.annotations.SerializedName

data class ScooterDamageResponse(
    @SerializedName("damageType") val damageTypes: DamageTypesScooter?, // Тип повреждения самоката
    @SerializedName("isEnable") val isEnable: Boolean
)
