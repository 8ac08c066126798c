/*
 * Describes one package: name, id, deposit amount, maxRates, and creation and modification dates.
 */
package ru.altavan.app.data.api.model

import java.util.Date

data class PackagesResponseData(
    val name: String,
    val id: String,
    val depositAmount: BonusesResponse,
    val maxRates: Int,
    val createDateTimeUtc: Date,
    val modifyDateTimeUtc: Date
)
