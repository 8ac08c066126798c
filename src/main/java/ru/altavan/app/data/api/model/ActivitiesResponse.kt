/*
 * Wraps the activity list together with the remaining bookings and the daily booking limit.
 */
package ru.altavan.app.data.api.model

class ActivitiesResponse(
    val activities: List<ActivityResponse>,
    val isSocket: Boolean = false,
    val bookingsLeft: Int,
    val allowableBookingCountPerDay: Int
)
