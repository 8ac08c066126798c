package ru.altavan.app.ui.main.reportProblem

/**
 * Holds the scanned number, or the vehicle type when no caller waits.
 */
const val EXTRA_TRANSPORT_NUMBER = "transport_number"
const val EXTRA_VEHICLE_TYPE = "vehicle_type"
const val EXTRA_IS_FROM_ORDER = "is_from_order"
const val REQUEST_NUMBER = 102
