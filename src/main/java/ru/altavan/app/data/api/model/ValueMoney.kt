package ru.altavan.app.data.api.model

import com.google.gson.annotations.SerializedName

import ru.altavan.app.utils.RateUtil

/**
 * valueFormatted is private, so callers only get it after RateUtil.removeHundredths has been
 * applied.
 */
data class ValueMoney(
    @SerializedName("value")
    val value: Double,
    @SerializedName("culture")
    val culture: String,
    @SerializedName("value100")
    val value100: Double,
    @SerializedName("valueFormatted")
    private val valueFormatted: String
) {
    // The raw value from the server is exposed without hundredths
    fun getValueFormatted(): String = RateUtil().removeHundredths(valueFormatted)
}
