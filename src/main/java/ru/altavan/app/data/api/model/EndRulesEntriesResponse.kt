/*
 * Describes an end rule whose default bonuses can be overridden per model, and getRuleForModel
 * resolves which bonuses apply.
 */
package ru.altavan.app.data.api.model

import java.util.Date

data class EndRulesEntriesResponse(
    val id: String = "",
    val modifyDateTimeUtc: Date= Date(),
    val name : String ="",
    val type: EndRulesType? = null,
    val percent: Int =0,
    val modelRules: List<ModelEndRule> = emptyList(),
    val value : BonusesResponse = BonusesResponse()
)
{
    fun getRuleForModel(modelId: String): BonusesResponse {
        // The first entry with this modelId wins, and with no match the rule-level value is
        // returned.
        val modelRule = modelRules.firstOrNull { it.modelId == modelId }
        return modelRule?.value ?: value
    }
}
