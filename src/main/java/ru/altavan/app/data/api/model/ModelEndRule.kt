/*
 * Pairs a model id with a bonus value and integer percent.
 */
package ru.altavan.app.data.api.model

data class ModelEndRule(
    val modelId: String = "",
    val value: BonusesResponse = BonusesResponse(),
    val percent: Int = 0
)
