/*
 * Pairs payment info with an optional end rule; both fields have defaults.
 */
package ru.altavan.app.data.api.model

data class PaymentZone(
    val paymentInfo: PaymentZoneResponse = PaymentZoneResponse(),
    val endRule: EndRulesEntriesResponse? = null
)
