/*
 * Reads the stored zones each time the Single is subscribed and keeps only the END ones;
 * fromCallable delays the read until subscription and turns a thrown error into onError.
 */
package ru.altavan.app.data.repository

import io.reactivex.Single
import ru.altavan.app.data.api.model.Zone
import ru.altavan.app.data.api.model.ZoneType
import ru.altavan.app.data.storage.StorageSplashRepositoryHawkImpl

class ZoneRepositoryImpl : ZoneRepository {

    override fun suspendableGetZones(): Single<List<Zone>> = Single.fromCallable {
        StorageSplashRepositoryHawkImpl.getZones().filter { it.zoneInfo.type == ZoneType.END }
    }
}
