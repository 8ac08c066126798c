/*
 * Returns the seconds since local midnight; for example, 01:02:03 gives 3600 + 120 + 3 = 3723.
 */
package ru.altavan.app.utils

import java.util.Calendar

fun getCurrentTimeInSeconds(): Long =
    Calendar.getInstance().run {
        val hours = get(Calendar.HOUR_OF_DAY) * 3600L
        val minutes = get(Calendar.MINUTE) * 60L
        val seconds = get(Calendar.SECOND)
        hours + minutes + seconds
    }
