/*
 * Holds one order received from the API, with Gson filling its fields from the JSON keys named in
 * SerializedName: account and vehicle identifiers, start and end times, coordinates, trip
 * statistics, amounts as plain Doubles and as ValueMoney, end zones and insurance details.
 */
package ru.altavan.app.data.api.model

import com.google.gson.annotations.SerializedName
import java.util.Date

/**
 * Alternate names let one field read several keys: vehicleIdentifier takes bikeIdentifier,
 * transportIdentifier or that key with a trailing space, and startLocation takes startBikeLocation
 * or startTransportLocation. When a payload carries several of these keys, Gson keeps the last one
 * it reads. The five ValueMoney fields have no defaults, so Kotlin callers must pass them.
 */
data class Order(
    @SerializedName("id") val id: String = "",
    @SerializedName("accountId") val accountId: String = "",
    @SerializedName(
        value = "accountPhoneNumber",
        alternate = ["accountPhoneNumber "]
    ) val accountPhoneNumber: String = "",
    @SerializedName(
        value = "bikeIdentifier",
        alternate = ["transportIdentifier", "transportIdentifier "]
    ) val vehicleIdentifier: String = "",
    @SerializedName("startDateTimeUtc") val startDateTimeUtc: Date = Date(),
    @SerializedName("endDateTimeUtc") val endDateTimeUtc: Date = Date(),
    @SerializedName(
        value = "startBikeLocation",
        alternate = ["startTransportLocation"]
    ) val startLocation: MapCoordinates = MapCoordinates(),
    @SerializedName("track") val track: List<MapCoordinates> = listOf(),
    @SerializedName("statistics") val statistics: StatisticsResponse = StatisticsResponse(),
    @SerializedName("bonusWithdrawn") val bonusWithdrawn: Double = 0.0,
    @SerializedName("personalWithdrawn") val personalWithdrawn: Double = 0.0,
    @SerializedName("bonusEnrolled") val bonusEnrolled: Double = 0.0,
    @SerializedName("customerLocation") val customerLocation: MapCoordinates = MapCoordinates(),
    @SerializedName("customerAddress") val customerAddress: String = "",
    @SerializedName("totalPaymentHolidaySeconds") val totalPaymentHolidaySeconds: Int? = 0,
    @SerializedName("insideEndZones") val insideEndZones: List<String> = listOf(),
    @SerializedName("personalWithdrawnMoney") val personalWithdrawnMoney: ValueMoney,
    @SerializedName("personalForgiveMoney") val personalForgiveMoney: ValueMoney,
    @SerializedName("bonusWithdrawnMoney") val bonusWithdrawnMoney: ValueMoney,
    @SerializedName("bonusEnrolledMoney") val bonusEnrolledMoney: ValueMoney,
    @SerializedName("summaryWithdrawn") val summaryWithdrawn: ValueMoney,
    @SerializedName("insurance") val insurance: ValueMoney?,
    @SerializedName("withInsurance") val withInsurance: Boolean? = false,
    @SerializedName("insuranceNum") val insuranceNum: String? = ""
)
