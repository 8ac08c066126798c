package ru.altavan.app.ui.main.map

const val KEY_EMPTY_BALANCE = "KEY_EMPTY_BALANCE"
/**
 * Anchors are fractions of the marker image size, and 0.5 centers the image horizontally on its
 * point.
 */
const val BIKE_MARKER_X_ANCHOR = 0.5f
const val BIKE_MARKER_Y_ANCHOR = 0.654f
