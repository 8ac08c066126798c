/*
 * Declares how rent activity data is turned into the condition under which a rent may finish,
 * delivered as an RxJava Single.
 */
package ru.altavan.app.domain

import io.reactivex.Single

import ru.altavan.app.data.api.model.ActivityData
import ru.altavan.app.data.api.model.RentFinishingZoneCondition

interface RentInteractor {
    fun determineRentFinishCondition(activityData: ActivityData): Single<RentFinishingZoneCondition>
}
