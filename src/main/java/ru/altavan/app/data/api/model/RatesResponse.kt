/*
 * Describes one tariff from a response, and every field is nullable, so any value may be absent.
 */
package ru.altavan.app.data.api.model

data class RatesResponse(
    val id: String?,
    val name: String?,
    val debit: BonusesResponse?,
    val activationCost: ActivationCostResponse?,
    val periodMinute: Int?,
    val insuranceCost: InsuranceCostResponse?
)
