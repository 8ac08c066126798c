/*
 * Combines an ActivityResponse and a VehicleModel into the app's view of the current activity,
 * reading each response field into a property when the object is built. It also builds a Vehicle
 * from the response's location, charge, zones and status, and derives a start time for the charge
 * countdown from the payment-holiday start. Apart from the event field, every property is
 * read-only.
 */
package ru.altavan.app.data.api.model

import ru.altavan.app.utils.getCurrentTimeInSeconds

data class ActivityData(
    private val activityResponse: ActivityResponse,
    private val model: VehicleModel
) {
    /**
     * The !! makes construction throw when the response has no status, so every ActivityData has a
     * non-null status.
     */
    val status = activityResponse.status!!
    val bookingsLeft = activityResponse.bookingsLeft
    val bookingsTime = activityResponse.bookingsTime
    val orderingStartDateTime = activityResponse.orderingStartDateTime
    val allowableBookingTimeMinutes = activityResponse.allowableBookingTimeMinutes
    val statistics = activityResponse.statistics
    val waitingNotConfirmed = activityResponse.waitingNotConfirmed
    val waitingNotConfirmedFrom = activityResponse.waitingNotConfirmedFrom
    val waitingNotConfirmedTimeoutSeconds: Long = activityResponse.waitingNotConfirmedTimeoutSeconds
    val absoluteOrderingStartDateTime = activityResponse.absoluteOrderingStartDateTime
    val allowableBookingCountPerDay = activityResponse.allowableBookingCountPerDay
    val bonusWithdrawn = activityResponse.bonusWithdrawn
    val bonusWithdrawnMoney = activityResponse.bonusWithdrawnMoney
    val order = activityResponse.order

    /**
     * This is the only mutable property; it starts as Undefined until a caller assigns a value.
     */
    var event: ActivityEvent = ActivityEvent.Undefined

    val closeLockUseZones = activityResponse.closeLockUseZones
    val closeLockEndZones = activityResponse.closeLockEndZones

    val lockCode = activityResponse.lockCode

    val lastVehiclePhotos = activityResponse.lastVehiclePhotos

    val lockDriver = activityResponse.lockDriver

    val absolutePaymentHolidayStartDateTime = activityResponse.absolutePaymentHolidayStartDateTime
    /**
     * Subtracts the seconds elapsed since the holiday start from the current time, e.g. now 1000
     * with a difference of 120 gives 880. Without a holiday start it equals the current time. It
     * is computed once, at construction.
     */
    val chargeRemainTimeStart = getCurrentTimeInSeconds() -
        (absolutePaymentHolidayStartDateTime?.differenceFromNowSeconds ?: 0)
    val paymentHolidayStartDateTime = activityResponse.paymentHolidayStartDateTime
    val paymentHolidayMinutes = activityResponse.paymentHolidayMinutes

    val lockType = activityResponse.lockType
    val useLockCode = activityResponse.useTransportLockCode

    /**
     * Inside run, unqualified names resolve to the response, so the status argument is the
     * response's status. Missing zone lists become empty lists, and the fifth argument is always
     * null.
     */
    val vehicle = activityResponse.run {
        Vehicle(
            VehicleResponse(
                vehicleIdentifier,
                location,
                bikeModelId,
                charge,
                null,
                useZones.orEmpty(),
                endZones.orEmpty(),
                status = status
            ),
            model
        )
    }

    val alarm = activityResponse.alarms

    /**
     * Returns true only when all three payment-holiday fields are present. It does not read the
     * charge.
     */
    fun isLowBattery() =
        absolutePaymentHolidayStartDateTime != null &&
            paymentHolidayStartDateTime != null &&
            paymentHolidayMinutes != null

    companion object {

        const val ACTIVITY_ALARM_PAYMENT = "Payment"
        const val ACTIVITY_ALARM_ZONE = "Zone"
    }
}
