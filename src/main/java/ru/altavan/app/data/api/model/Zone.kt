/*
 * Pairs a zone's usage entry with its payment data; Zone() builds both from defaults.
 */
package ru.altavan.app.data.api.model

data class Zone(
    val zoneInfo: ZoneUsesEntriesResponse = ZoneUsesEntriesResponse(),
    val paymentZone: PaymentZone = PaymentZone()
)
