/*
 * Derives the remaining minutes per tick, e.g. minutesLeft 2, tick 1 gives 0.
 */
package ru.altavan.app.ui.main.map

import io.reactivex.functions.Function

internal class HolidayMinutesLeft4(private val minutesLeft: Long) : Function<Long, Long> {

    override fun apply(t: Long): Long {
        return minutesLeft - t - 1
    }
}
