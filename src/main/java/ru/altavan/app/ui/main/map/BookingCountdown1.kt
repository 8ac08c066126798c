/*
 * Maps a tick count to the seconds remaining, e.g. timeLeft 10, tick 0 gives 9.
 */
package ru.altavan.app.ui.main.map

import io.reactivex.functions.Function

internal class BookingCountdown1(private val timeLeft: Long) : Function<Long, Long> {

    override fun apply(t: Long): Long {
        return timeLeft - t - 1
    }
}
