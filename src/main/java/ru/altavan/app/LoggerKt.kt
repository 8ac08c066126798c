/*
 * Top-level logcat tag constants, exposed to Java as static fields of LoggerKt.
 */
@file:JvmName("LoggerKt")

package ru.altavan.app

const val TAG_MULTI_RENT_DATA = "MultiRent_DATA"

const val TAG_OFO_BLE = "Ofo_BLE"

const val TAG_SOCKET = "Socket_Logs"
