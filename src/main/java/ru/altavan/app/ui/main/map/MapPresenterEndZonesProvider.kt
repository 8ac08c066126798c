/*
 * On each call, reads the stored zones from StorageSplashRepositoryHawkImpl and returns only those
 * with type ZoneType.END, so an empty store gives an empty list.
 */
package ru.altavan.app.ui.main.map

import ru.altavan.app.data.api.model.Zone
import ru.altavan.app.data.api.model.ZoneType
import ru.altavan.app.data.storage.StorageSplashRepositoryHawkImpl

object MapPresenterEndZonesProvider

: Function0<List<Zone>> {
    override fun invoke(): List<Zone> {
        return StorageSplashRepositoryHawkImpl.getZones().filter { it.zoneInfo.type == ZoneType.END }
    }
}
