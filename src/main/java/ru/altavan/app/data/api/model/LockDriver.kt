/*
 * Lists lock drivers, each tied to a dotted driver name string.
 */
package ru.altavan.app.data.api.model

enum class LockDriver constructor(val driverName: String) {
    OfoLockDriver("driver.bike.lock.offo.api"),
    NinebotDriver("driver.scooter.ninebot.api"),
    ConcoxDriver("driver.bike.tracker.concox.api"),
}
