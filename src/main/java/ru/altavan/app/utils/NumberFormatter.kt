/*
 * Formats numbers to text through one shared `App.decimalFormat`. Each call first applies a
 * pattern to that formatter and then formats. The pattern stays on the formatter for every later
 * caller. On any exception, the result is zero formatted with whichever pattern is current.
 */
package ru.altavan.app.utils

import ru.altavan.app.App

object NumberFormatter {
    fun format(pattern: String = "###,###.##", value: Double?): CharSequence {
        return try {
            App.decimalFormat.applyPattern(pattern)
            App.decimalFormat.format(value)
        } catch (e: Exception) {
            App.decimalFormat.format(0.0)
        }
    }

    fun format(pattern: String, value: Int?): CharSequence {
        return try {
            App.decimalFormat.applyPattern(pattern)
            App.decimalFormat.format(value)
        } catch (e: Exception) {
            App.decimalFormat.format(0.0)
        }
    }

    fun formatDistance(value: Double?): CharSequence {
        // Ranges are checked in order, so 99999.99 takes the first branch. For example, 500.0
        // keeps two decimals, 1500.0 gets one, and 250000.0 gets none.
        val pattern = when (value!!) {
            in 999.99..99999.99 -> "###,###.#"
            in 99999.99..99999999.99 -> "###,###"
            else -> "###,###.##"
        }
        return try {
            App.decimalFormat.applyPattern(pattern)
            App.decimalFormat.format(value)
        } catch (e: Exception) {
            App.decimalFormat.format(0.0)
        }
    }
}
