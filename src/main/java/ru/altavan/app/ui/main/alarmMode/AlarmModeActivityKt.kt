/*
 * Holds the extra key that both alarm screens read the vehicle number from.
 */
@file:JvmName("AlarmModeActivityKt")

package ru.altavan.app.ui.main.alarmMode

const val ALARM_KEY_NUMBER_VEHICLE = "ALARM_KEY_NUMBER_VEHICLE"
