/*
 * Computes timeLeft - t - 1 as an Int, e.g. 10 at tick 2 gives 7.
 */
package ru.altavan.app.ui.main.map

import io.reactivex.functions.Function

internal class InspectionCountdown1(private val timeLeft: Long) : Function<Long, Int> {

    override fun apply(t: Long): Int {
        return (timeLeft - t - 1).toInt()
    }
}
