/*
 * Holds one payment zone read through Gson, mapping the endRule, zone and depositeType JSON keys
 * onto differently named properties.
 */
package ru.altavan.app.data.api.model

import com.google.gson.annotations.SerializedName

data class PaymentZoneResponse(
        @SerializedName("rates") val rates: List<RateResponse> = emptyList(),
        @SerializedName("endRule") val endRuleId: String = "",
        @SerializedName("zone") val zoneId: String = "",
        @SerializedName("depositeType") val depositType: DepositType? = null
        ) {
    /**
     * Gson matches these constants by name against the depositeType value.
     */
    enum class DepositType { Free, VerifiedFree, ForAll }
}
