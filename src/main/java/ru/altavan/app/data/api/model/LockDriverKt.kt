/*
 * Holds private copies of the driver name strings that LockDriver's entries carry; JvmName sets
 * the generated Java class name.
 */
@file:JvmName("LockDriverKt")

package ru.altavan.app.data.api.model

@Suppress("SpellCheckingInspection")
private const val OFO_DRIVER_NAME = "driver.bike.lock.offo.api"

@Suppress("SpellCheckingInspection")
private const val NINEBOT_DRIVER_NAME = "driver.scooter.ninebot.api"

@Suppress("SpellCheckingInspection")
private const val CONCOX_DRIVER_NAME = "driver.bike.tracker.concox.api"
