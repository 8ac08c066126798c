/*
 * Builds display text for rate periods and amounts from string resources.
 */
package ru.altavan.app.utils

import android.content.Context

import ru.altavan.app.R

class RateUtil {
    fun checkPeriodMinute(context: Context, minute: Int?): String {
        return if (minute != null) {
            // Only 30, 60 and 1440 have their own words; any other count, for example 15, becomes
            // "15" followed by the minute string.
            if (minute == 30) {
                context.getString(R.string.halfhour)
            } else if (minute == 60) {
                context.getString(R.string.hour)
            } else if (minute == 1440) {
                context.getString(R.string.day)
            } else {
                minute.toString() + context.getString(R.string.minute)
            }
        } else {
            // With no minute count, the bare minute string is returned.
            context.getString(R.string.minute)
        }
    }

    fun removeHundredths(valueFormatted: String?): String {
        // Null or empty input gives "0".
        return if (valueFormatted?.isNotEmpty() == true) {
            // Only ",00" followed by a space is dropped, so "150,00 ₽" becomes "150 ₽" and "150,50
            // ₽" stays as it is.
            if (valueFormatted.contains(",00 ")) {
                valueFormatted.replace(",00 ", " ", true)
            } else {
                valueFormatted
            }
        } else {
            "0"
        }
    }
}
