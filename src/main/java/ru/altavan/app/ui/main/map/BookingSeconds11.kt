/*
 * Narrows a Long to Int; values beyond Int range keep only the low 32 bits.
 */
package ru.altavan.app.ui.main.map

import io.reactivex.functions.Function

internal object BookingSeconds11 : Function<Long, Int> {
    override fun apply(t: Long): Int {
        return t.toInt()
    }
}
