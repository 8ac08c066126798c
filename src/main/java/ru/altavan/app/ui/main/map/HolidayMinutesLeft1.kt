/*
 * Subtracts the tick from minutesLeft with no extra one, e.g. 5 and tick 0 give 5.
 */
package ru.altavan.app.ui.main.map

import io.reactivex.functions.Function

internal class HolidayMinutesLeft1(private val minutesLeft: Long) : Function<Long, Long> {

    override fun apply(t: Long): Long {
        return minutesLeft - t
    }
}
