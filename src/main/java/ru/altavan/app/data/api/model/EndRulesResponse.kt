/*
 * Pairs a bike model id with the id of the end rule for it.
 */
package ru.altavan.app.data.api.model

class EndRulesResponse(
    val bikeModelId: String,
    val ruleId: String
)
