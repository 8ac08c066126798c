/*
 * Converts between Date values and display strings. Each call builds a new SimpleDateFormat, so no
 * formatter instance is shared between calls or threads.
 */
package ru.altavan.app.utils

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit

object DateFormatterUtil {
    private const val DEFAULT_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss"
    private const val myFormat = "dd MMMM yyyy"
    private const val DATE_FORMAT = "dd.MM.yy"
    private const val TIME_FORMAT = "HH:mm"
    private const val CARD_FORMAT = "MM/yy"

    fun getFormattedDate(dateTime: Date): String {
        val sdf = SimpleDateFormat(myFormat, Locale.getDefault())
        return sdf.format(dateTime)
    }

    fun stringToDate(date: String): Date {
        val dateFormat = SimpleDateFormat(DEFAULT_DATE_FORMAT, Locale.getDefault())
        // The parsed text is read as UTC, while the display methods below format in the device's
        // default time zone.
        dateFormat.timeZone = TimeZone.getTimeZone("UTC")
        return dateFormat.parse(date)
    }

    /**
     * These formatters have no explicit locale, so they use the default locale and time zone.
     */
    fun dateToString(date: Date): String = SimpleDateFormat(DATE_FORMAT).format(date)

    fun timeToString(date: Date): String = SimpleDateFormat(TIME_FORMAT).format(date)

    fun dateToCard(date: Date): String {
        val oneDayDuration = TimeUnit.DAYS.toMillis(1)
        // Subtracts one day before formatting, so a date at the start of a month shows as the
        // previous month.
        return SimpleDateFormat(CARD_FORMAT).format(Date(date.time - oneDayDuration))
    }
}
