/*
 * Associates a bike identifier with a single StatisticsResponse record of its statistics.
 */
package ru.altavan.app.data.api.model

data class SocketStatisticResponse(val bikeIdentifier: String,
                                   val statistic: StatisticsResponse
)
