/*
 * Describes one bonus packet by name and id, with three BonusesResponse amounts for cost, bonus
 * charge and profit, and UTC creation and modification timestamps.
 */
package ru.altavan.app.data.api.model

import java.util.Date

class BonusesPacketsResponse (
        val name: String,
        val id: String,
        val cost: BonusesResponse,
        val bonusCharge: BonusesResponse,
        val profit: BonusesResponse,
        val createDateTimeUtc: Date,
        val modifyDateTimeUtc: Date
)
