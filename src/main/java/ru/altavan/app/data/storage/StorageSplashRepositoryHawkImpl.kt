/*
 * Implements the splash storage contract as a singleton over the Hawk key-value store, with each
 * kind of data under its own string key. Writes replace the stored value, except putZones, which
 * on later calls appends only END-type zones to the existing list. Reads fall back to an empty
 * list or map when the key is missing, and the bank-card and model-order-rule reads also swallow
 * any error from Hawk. The list and map forms of payment zones and rules live under separate keys,
 * so callers must write both to keep them consistent.
 */
package ru.altavan.app.data.storage

import com.orhanobut.hawk.Hawk
import ru.altavan.app.data.api.model.CardsResponse
import ru.altavan.app.data.api.model.EndRulesEntriesResponse
import ru.altavan.app.data.api.model.ModelOrderRule
import ru.altavan.app.data.api.model.PaymentZoneResponse
import ru.altavan.app.data.api.model.ProfileResponse
import ru.altavan.app.data.api.model.Zone
import ru.altavan.app.data.api.model.ZoneEntriesResponse
import ru.altavan.app.data.api.model.ZoneType
import ru.altavan.app.data.api.model.ZoneUsesEntriesResponse

object StorageSplashRepositoryHawkImpl : StorageSplashRepository {

    /**
     * These key strings must stay unchanged, or data saved under the old keys can no longer be
     * found.
     */
    private val ZONE_RESPONSE_KEY = "zonesResponses"
    private val ZONE_KEY = "zone"
    private val ZONE_USES_KEY = "use"
    private val ZONE_END_KEY = "endZones"
    private val PAYMENT_ZONE_KEY = "paymentZones"
    private val PAYMENT_MAP_ZONE_KEY = "paymentMapZones"
    private val RULES_KEY = "rules"
    private val RULES_MAP_KEY = "rulesMap"
    private val PROFILE_KEY = "profile"
    private val BANK_CARDS_KEY = "bank_cards_key"
    private val MODEL_ORDER_RULES_KEY = "model_order_rules_key"

    override fun putZones(zones: List<Zone>, firstRequest: Boolean) {
        if (firstRequest) {
            // The first request replaces the whole stored zone list with every zone given, of any
            // type.
            Hawk.put(ZONE_KEY, zones)
        } else {
            // Later requests only append the END zones to the stored ones
            val allZones = Hawk.get<List<Zone>>(ZONE_KEY) ?: emptyList()
            // Copying into a new ArrayList lets the stored list be extended even if it is
            // read-only. For example, stored [A, B] plus incoming [C(END), D(other)] becomes [A,
            // B, C]. Duplicates are not checked, so repeating the call adds C again.
            val list = ArrayList<Zone>(allZones)
            list.addAll(zones.filter { it.zoneInfo.type == ZoneType.END })
            Hawk.put(ZONE_KEY, list)
        }
    }

    override fun getZones() = Hawk.get<List<Zone>>(ZONE_KEY) ?: emptyList()

    override fun putUsesZones(zones: List<ZoneUsesEntriesResponse>) {
        Hawk.put(ZONE_USES_KEY, zones)
    }

    override fun getUsesZones() = Hawk.get<List<ZoneUsesEntriesResponse>>(ZONE_USES_KEY) ?: emptyList()

    override fun putEndZones(zones: List<ZoneUsesEntriesResponse>) {
        Hawk.put(ZONE_END_KEY, zones)
    }

    override fun getEndZones() = Hawk.get<List<ZoneUsesEntriesResponse>>(ZONE_END_KEY) ?: emptyList()

    override fun putZoneResponses(zones: List<ZoneEntriesResponse>) {
        Hawk.put(ZONE_RESPONSE_KEY, zones)
    }

    override fun getZoneResponses() = Hawk.get<List<ZoneEntriesResponse>>(ZONE_RESPONSE_KEY) ?: emptyList()

    override fun putPaymentZones(paymentZones: List<PaymentZoneResponse>) {
        Hawk.put(PAYMENT_ZONE_KEY, paymentZones)
    }

    override fun putMapPaymentZones(paymentZones: HashMap<String, PaymentZoneResponse>) {
        Hawk.put(PAYMENT_MAP_ZONE_KEY, paymentZones)
    }

    override fun getPaymentZones() = Hawk.get<List<PaymentZoneResponse>>(PAYMENT_ZONE_KEY) ?: emptyList()

    /**
     * When nothing is stored, a fresh empty HashMap is returned, and changes to it are kept only
     * if it is passed back to putMapPaymentZones.
     */
    override fun getMapPaymentZones(): HashMap<String, PaymentZoneResponse> = Hawk.get<HashMap<String, PaymentZoneResponse>>(PAYMENT_MAP_ZONE_KEY) ?: HashMap()


    override fun putRules(rules: List<EndRulesEntriesResponse>) {
        Hawk.put(RULES_KEY, rules)
    }

    override fun putMapRules(rules: HashMap<String, EndRulesEntriesResponse>) {
        Hawk.put(RULES_MAP_KEY, rules)
    }

    override fun getRules() = Hawk.get<List<EndRulesEntriesResponse>>(RULES_KEY) ?: emptyList()

    override fun getMapRules() = Hawk.get<HashMap<String, EndRulesEntriesResponse>>(RULES_MAP_KEY) ?: HashMap()

    override fun putProfile(profile: ProfileResponse) {
        Hawk.put(PROFILE_KEY, profile)
    }

    /**
     * Unlike the other getters, this one has no fallback value, so check profileIsNotEmpty first
     * when the profile may never have been saved.
     */
    override fun getProfile() = Hawk.get<ProfileResponse>(PROFILE_KEY)

    /**
     * This is true only when zone responses, payment zones and rules are all present. Zones, uses,
     * end zones, the map forms, profile, cards and model order rules are not checked. Presence is
     * tested by key, so a stored empty list still counts.
     */
    override fun isNotEmpty(): Boolean {
        return Hawk.contains(ZONE_RESPONSE_KEY) &&
            Hawk.contains(PAYMENT_ZONE_KEY) &&
            Hawk.contains(RULES_KEY)
    }

    override fun profileIsNotEmpty(): Boolean {
        return if (Hawk.contains(PROFILE_KEY)) {
            true
        } else {
            false
        }
    }

    override fun putBankCards(bankCards: List<CardsResponse>) {
        Hawk.put(BANK_CARDS_KEY, bankCards)
    }

    override fun getBankCards(): List<CardsResponse> {
        // If the stored value cannot be read back as this type, or Hawk fails in any other way, an
        // empty list is returned instead of the error propagating.
        return try {
            return Hawk.get<List<CardsResponse>>(BANK_CARDS_KEY) ?: emptyList()
        } catch (e: Throwable) {
            emptyList()
        }
    }

    override fun putModelOrderRules(modelOrderRules: List<ModelOrderRule>) {
        Hawk.put(MODEL_ORDER_RULES_KEY, modelOrderRules)
    }

    override fun getModelOrderRules(): List<ModelOrderRule> {
        return try {
            // Errors are handled the same way as in getBankCards.
            return Hawk.get<List<ModelOrderRule>>(MODEL_ORDER_RULES_KEY) ?: emptyList()
        } catch (e: Throwable) {
            emptyList()
        }
    }
}
