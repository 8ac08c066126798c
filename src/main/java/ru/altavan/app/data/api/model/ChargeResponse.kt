/*
 * Holds a battery, range and status reading; for three battery fields Gson accepts either the
 * "battary" or the "battery" key spelling.
 */
package ru.altavan.app.data.api.model

import com.google.gson.annotations.SerializedName

/**
 * The raw fraction stays in _batteryPercent, and batteryPercent multiplies it by 100 and truncates
 * toward zero, so 0.876 becomes 87, not 88.
 */
data class ChargeResponse(
    @SerializedName(value = "battaryPercent", alternate = ["batteryPercent"])
    val _batteryPercent: Double = 0.0,
    @SerializedName("remainKm")
    val remainKm: Double = 0.0,
    @SerializedName(
        value = "battaryForActiveInHours",
        alternate = ["batteryForActiveInHours"]
    )
    val batteryForActiveInHours: Double = 0.0,
    @SerializedName(
        value = "battaryForPassiveInHours",
        alternate = ["batteryForPassiveInHours"]
    )
    val batteryForPassiveInHours: Double = 0.0,
    @SerializedName("status")
    val status: String = "",
) {
    // Процент заряда: доля от 0.0 до 1.0 переводится в целые проценты
    val batteryPercent: Int
        get() = _batteryPercent.times(100).toInt()
}
