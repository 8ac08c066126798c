/*
 * Request body carrying a zone id, a list of rates and a rule id.
 */
package ru.altavan.app.data.api.model

class PaymentZoneBody(
    val zoneId: String,
    val rates: List<RateResponse>,
    val ruleId: String,
)
