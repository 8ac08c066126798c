/*
 * Holds an insurance cost result whose formatted text stays private and is read only through
 * getValueFormatted, which first passes it through RateUtil.removeHundredths.
 */
package ru.altavan.app.data.api.model

import ru.altavan.app.utils.RateUtil

data class InsuranceCostResponse(
        val value: Double = 0.0,
        val culture: String = "Ru",
        val value100: Int = 0,
        private val valueFormatted: String = "0 ₽") {
    fun getValueFormatted(): String {
        return RateUtil().removeHundredths(valueFormatted)
    }
    }
