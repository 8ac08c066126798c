/*
 * Every field defaults to zero, so calling StatisticsResponse() with no arguments yields all-zero
 * statistics.
 */
package ru.altavan.app.data.api.model

data class StatisticsResponse(val distance: Double = 0.0,
                              val kcal: Double = 0.0,
                              val elapsedSeconds: Double = 0.0,
                              val tripCount: Int = 0
)
