package ru.altavan.app.data.repository

import io.reactivex.Single
import ru.altavan.app.data.api.model.Zone

interface ZoneRepository {

    /** The end zones stored by the map's zone loads, read when subscribed (may be empty). */
    fun suspendableGetZones(): Single<List<Zone>>
}
