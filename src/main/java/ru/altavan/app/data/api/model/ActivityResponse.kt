package ru.altavan.app.data.api.model

import com.google.gson.annotations.SerializedName
import java.util.Date

/**
 * Response describing the user's current activity status
 * (booking limits, vehicle, charge, lockCode, etc.).
 */
data class ActivityResponse(
    val status: ActivityStatus? = null,
    val bookingsLeft: Int = 0,
    val allowableBookingTimeMinutes: Int = 0,
    // Accepts both "transportIdentifier" and "bikeIdentifier".
    @SerializedName(value = "transportIdentifier", alternate = ["bikeIdentifier"])
    val vehicleIdentifier: String = "",
    val bookingsTime: Date? = null,
    val orderingStartDateTime: Date? = null,
    val absoluteOrderingStartDateTime: AbsoluteDateTime? = null,
    val statistics: StatisticsResponse = StatisticsResponse(),
    val waitingNotConfirmed: Boolean = false,
    val waitingNotConfirmedFrom: Date? = null,
    val waitingNotConfirmedTimeoutSeconds: Long = 0L,
    val location: MapCoordinates = MapCoordinates(),
    val bikeModelId: String = "",
    val allowableBookingCountPerDay: Int = 0,
    val bonusWithdrawn: Double = 0.0,
    val bonusWithdrawnMoney: ValueMoney? = null,
    val charge: ChargeResponse = ChargeResponse(),
    val order: Order? = null,

    // Close-lock zones
    val closeLockUseZones: List<String>? = emptyList(),
    val closeLockEndZones: List<String>? = emptyList(),
    val orderingTimeSeconds: Int = 0,

    val lockCode: String? = null,
    val useZones: List<String> = emptyList(),
    val endZones: List<String> = emptyList(),
    @SerializedName("photos")
    val lastVehiclePhotos: List<String>? = emptyList(),
    val lockDriver: LockDriver? = null,

    val absolutePaymentHolidayStartDateTime: AbsoluteDateTime? = null,
    val paymentHolidayStartDateTime: Date? = null,
    val paymentHolidayMinutes: Int? = null,

    val lockType: LockType? = null,

    val useTransportLockCode: Boolean = true,
    val alarms: List<String>? = emptyList()
)
