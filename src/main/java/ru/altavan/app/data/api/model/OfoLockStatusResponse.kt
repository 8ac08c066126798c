/*
 * Lock status reply holding a token hash and three sync periods in seconds.
 */
package ru.altavan.app.data.api.model

data class OfoLockStatusResponse(
    val bluetoothTokenHash: String,
    val syncPeriodWaitSec: Int,
    val syncPeriodActiveSec: Int,
    val syncPeriodAlarmSec: Int
)
