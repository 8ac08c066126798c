package ru.altavan.app.ui.main.enter_vehicle_number

/**
 * Intent extra keys; the sending and receiving screens must use these exact strings.
 */
const val EXTRA_VEHICLE_TYPE = "vehicle_type"
const val EXTRA_VEHICLE_NUMBER = "vehicle_number"
const val EXTRA_QR_CODE_SCANNED = "extra_qr_code_scanned"
