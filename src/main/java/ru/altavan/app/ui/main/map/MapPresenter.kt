package ru.altavan.app.ui.main.map

/**
 * Request code passed to the view's location permission calls. The matching result handler must
 * compare against this same value.
 */
const val SHOW_LOCATION_REQUEST = 123

/**
 * Retry delay in milliseconds, as passed to Timer.schedule: 5000 means 5 seconds.
 */
const val reconnectDelay = 5000L
