/*
 * Declares the storage contract for data fetched during the splash stage. It covers zone lists of
 * several kinds, the user profile, bank cards and model order rules. Payment zones and end rules
 * are each kept in two forms, a list and a map keyed by string. Each kind of data has a paired put
 * and get, and two checks report whether stored data is present.
 */
package ru.altavan.app.data.storage

import ru.altavan.app.data.api.model.CardsResponse
import ru.altavan.app.data.api.model.EndRulesEntriesResponse
import ru.altavan.app.data.api.model.ModelOrderRule
import ru.altavan.app.data.api.model.PaymentZoneResponse
import ru.altavan.app.data.api.model.ProfileResponse
import ru.altavan.app.data.api.model.Zone
import ru.altavan.app.data.api.model.ZoneEntriesResponse
import ru.altavan.app.data.api.model.ZoneUsesEntriesResponse

interface StorageSplashRepository {
    /**
     * Callers that omit firstRequest get false, so they take the implementation's non-first path.
     */
    fun putZones(zones: List<Zone>, firstRequest: Boolean = false)
    fun getZones(): List<Zone>

    fun putUsesZones(zones: List<ZoneUsesEntriesResponse>)
    fun getUsesZones(): List<ZoneUsesEntriesResponse>

    fun putEndZones(zones: List<ZoneUsesEntriesResponse>)
    fun getEndZones(): List<ZoneUsesEntriesResponse>

    fun putZoneResponses(zones: List<ZoneEntriesResponse>)
    fun getZoneResponses(): List<ZoneEntriesResponse>

    fun putPaymentZones(paymentZones: List<PaymentZoneResponse>)
    fun putMapPaymentZones(paymentZones: HashMap<String, PaymentZoneResponse>)
    fun getPaymentZones(): List<PaymentZoneResponse>
    fun getMapPaymentZones(): HashMap<String, PaymentZoneResponse>

    fun putRules(rules: List<EndRulesEntriesResponse>)
    fun putMapRules(rules: HashMap<String, EndRulesEntriesResponse>)
    fun getRules(): List<EndRulesEntriesResponse>
    fun getMapRules(): HashMap<String, EndRulesEntriesResponse>

    fun putProfile(profile: ProfileResponse)
    fun getProfile(): ProfileResponse

    fun isNotEmpty(): Boolean
    fun profileIsNotEmpty(): Boolean

    fun putBankCards(bankCards: List<CardsResponse>)
    fun getBankCards(): List<CardsResponse>

    fun putModelOrderRules(modelOrderRules: List<ModelOrderRule>)
    fun getModelOrderRules(): List<ModelOrderRule>
}
