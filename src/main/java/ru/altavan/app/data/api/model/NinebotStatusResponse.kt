/*
 * Carries a token hash and three sync periods, each counted in seconds.
 */
package ru.altavan.app.data.api.model

data class NinebotStatusResponse(
        val bluetoothTokenHash: String,
        val syncPeriodWaitSec: Int,
        val syncPeriodActiveSec: Int,
        val syncPeriodAlarmSec: Int
)
