/*
 * Holds an activation cost, and exposes the formatted text only after RateUtil's removeHundredths
 * has processed it.
 */
package ru.altavan.app.data.api.model

import ru.altavan.app.utils.RateUtil

data class ActivationCostResponse(
    val value: Double = 0.0,
    val culture: String = "Ru",
    val value100: Int = 0,
    private val valueFormatted: String = "0 ₽"
) {
    fun getValueFormatted(): String = RateUtil().removeHundredths(valueFormatted)
}
