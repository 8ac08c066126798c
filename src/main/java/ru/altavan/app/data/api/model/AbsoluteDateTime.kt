/*
 * Pairs an optional UTC moment with its offset from now in seconds.
 */
package ru.altavan.app.data.api.model

import java.util.Date

data class AbsoluteDateTime (
    val utcValue: Date? = null,
    val differenceFromNowSeconds: Int
)
