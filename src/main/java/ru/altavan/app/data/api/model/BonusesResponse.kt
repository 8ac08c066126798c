/*
 * Holds one balance in several forms; the formatted text stays private and is read only after
 * RateUtil trims it.
 */
package ru.altavan.app.data.api.model

import ru.altavan.app.utils.RateUtil

data class BonusesResponse(
    val value: Double = 0.0,
    val culture: String = "Ru",
    val value100: Int = 0,
    private val valueFormatted: String = "0",
) {
    // Отформатированное значение без сотых
    fun getValueFormatted(): String = RateUtil().removeHundredths(valueFormatted)
}
