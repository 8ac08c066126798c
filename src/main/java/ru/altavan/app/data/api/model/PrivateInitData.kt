/*
 * Bundles nine separate responses, from profile and payments to bikes and zones, into one value;
 * each field is non-null and required.
 */
package ru.altavan.app.data.api.model

data class PrivateInitData(
        val profile: ProfileResponse,
        val paymentZones: PaymentZoneEntriesResponse,
        val ruleEndOrder: RuleEndOrderResponse,
        val rates: RatesEntriesResponse,
        val packages: PackagesResponse,
        val paymentProfile: BonusesProfileResponse,
        val bankCards: CardEntriesResponse,
        val bikeModel: BikeModelEntriesResponse,
        val zones: ZoneResponse
)
