/*
 * Wraps the list of rule entries for ending an order from a response.
 */
package ru.altavan.app.data.api.model

class RuleEndOrderResponse(
    val entries: List<EndRulesEntriesResponse>
)
