/*
 * Decides which finishing condition applies to the current rent: outside the use zone, outside any
 * end zone, a plain end zone, a penalty zone or a bonus zone. Zones come from stored splash data.
 * A zone is kept when its id appears among the activity data's current zone ids or when the
 * device's current location lies inside it. End zones are first narrowed to those that allow
 * parking for the vehicle's model, then to the single zone that holds the vehicle, if there is
 * one.
 */
package ru.altavan.app.domain

import io.reactivex.Single

import ru.altavan.app.data.api.model.ActivityData
import ru.altavan.app.data.api.model.EndRulesType
import ru.altavan.app.data.api.model.RentFinishingZoneCondition
import ru.altavan.app.data.api.model.ZoneType
import ru.altavan.app.data.repository.LocationRepository
import ru.altavan.app.data.storage.StorageSplashRepository

class RentInteractorImpl(
    private val storageSplashRepository: StorageSplashRepository,
    private val locationRepository: LocationRepository,
) : RentInteractor {

    override fun determineRentFinishCondition(activityData: ActivityData): Single<RentFinishingZoneCondition> {
        // fromCallable defers every repository read until subscription, and any exception thrown
        // inside ends the Single with an error.
        return Single.fromCallable {
            // The device location decides zone membership; the vehicle's reported location is used
            // only to pick the vehicle's own end zone.
            val currentLocation = locationRepository.getCurrentLocation()
            val vehicleLocation = activityData.vehicle.vehicleInfo.location
            // Null closeLock lists count as empty; the vehicle's inside-zone ids are appended
            // after them.
            val currentUseZones = activityData.closeLockUseZones.orEmpty() +
                    activityData.vehicle.vehicleInfo.insideUseZones
            // Use and end zone ids are matched against one combined list
            val currentZones = currentUseZones + activityData.closeLockEndZones.orEmpty() +
                    activityData.vehicle.vehicleInfo.insideEndZones

            val allUseZones = storageSplashRepository.getZones().filter { it.zoneInfo.type == ZoneType.USE }
            // Either test is enough: an id match in currentZones or the device location lying
            // inside the zone.
            val actualUseZones = allUseZones.filter {
                (currentZones.contains(it.zoneInfo.id)) ||
                        (locationRepository.isZoneContainsLocation(currentLocation, it))
            }

            // Only end zones whose parkingForModels include the vehicle's model id are considered,
            // even if the vehicle is inside another end zone.
            val allEndZones = storageSplashRepository.getZones()
                .filter { it.zoneInfo.type == ZoneType.END }
                .filter { it.zoneInfo.parkingForModels.contains(activityData.vehicle.model.id) }

            // The list is kept mutable so that it can be collapsed to a single zone below.
            val actualEndZones = allEndZones.filter {
                (currentZones.contains(it.zoneInfo.id)) ||
                        (locationRepository.isZoneContainsLocation(currentLocation, it))
            }.toMutableList()

            // When several zones contain the vehicle, lastOrNull picks the last one in stored
            // order.
            val vehicleEndZone = actualEndZones.lastOrNull {
                locationRepository.isZoneContainsLocation(vehicleLocation, it)
            }

            // If the vehicle is inside an end zone, all other candidates are dropped, so the
            // penalty, restriction and bonus checks see only that zone.
            if (vehicleEndZone != null) {
                actualEndZones.clear()
                actualEndZones.add(vehicleEndZone)
            }

            // Branch order matters: when there is neither a use zone nor an end zone, the result
            // is OutsideOfUseZone.
            return@fromCallable when {
                actualUseZones.isEmpty() -> RentFinishingZoneCondition.OutsideOfUseZone
                actualEndZones.isEmpty() -> RentFinishingZoneCondition.OutsideOfEndZone
                actualEndZones.isNotEmpty() -> {
                    // The default uses the first candidate's description, or an empty string when
                    // it has none.
                    var condition: RentFinishingZoneCondition = RentFinishingZoneCondition.InRentEndZone(
                        actualEndZones.first().zoneInfo.description
                            ?: "", activityData.vehicle.model.type)

                    // Forbidden conditions - no rent completion possible

                    // Bussiness logic for detecting penalty zone for current model
                    val penaltyZone = actualEndZones
                        .filter { it.paymentZone.endRule?.type == EndRulesType.DEBIT }
                        .maxByOrNull {
                            // The !! cannot fail here, because a null endRule never matches the
                            // DEBIT filter. The zone with the largest model value wins; for
                            // example, values 50 and 120 pick the 120 zone.
                            it.paymentZone.endRule!!
                                .getRuleForModel(activityData.vehicle.model.id).value
                        }

                    if (penaltyZone != null) {
                        val endRuleDebit = penaltyZone.paymentZone.endRule!!
                        val payment = endRuleDebit
                            .getRuleForModel(activityData.vehicle.model.id)
                        // A penalty replaces the plain end-zone default.
                        condition = RentFinishingZoneCondition.InPenaltyZone(
                            payment, penaltyZone.zoneInfo.description ?: "", activityData.vehicle.model.type)
                    }

                    // Restricted zones count only when listed in currentZones by id; the device
                    // location lying inside them is not enough.
                    val restrictedZonesCurrent = actualEndZones
                        .filter { it.zoneInfo.restricted && currentZones.contains(it.zoneInfo.id) }

                    // A restriction overrides even a penalty.
                    if (restrictedZonesCurrent.isNotEmpty()) {
                        condition = RentFinishingZoneCondition.OutsideOfUseZone
                    }

                    // Bonus conditions - payment possible

                    val overrideWorkaroundToUseCondition = condition is RentFinishingZoneCondition.InPenaltyZone
                            || condition is RentFinishingZoneCondition.OutsideOfUseZone

                    // A bonus is only looked at when no penalty or restriction applied, so a
                    // credit zone can never hide either of them.
                    if (!overrideWorkaroundToUseCondition) {
                        val bonusZone = actualEndZones
                            .filter { it.paymentZone.endRule?.type == EndRulesType.CREDIT }
                            .maxByOrNull {
                                // As above, a null endRule cannot pass the CREDIT filter, and the
                                // highest model value is chosen.
                                it.paymentZone.endRule!!
                                    .getRuleForModel(activityData.vehicle.model.id).value
                            }

                        if (bonusZone != null) {
                            val endRuleCredit = bonusZone.paymentZone.endRule!!
                            val rule = endRuleCredit
                                .getRuleForModel(activityData.vehicle.model.id)

                            val bonusCondition = RentFinishingZoneCondition.InBonusZone(
                                rule, bonusZone.zoneInfo.description ?: "", activityData.vehicle.model.type)

                            // Additional check only for bonus data
                            val creditCondition: RentFinishingZoneCondition =
                                if (bonusCondition.bonusData.value100 > 0) {
                                    bonusCondition
                                } else {
                                    // A bonus whose value100 is zero or less falls back to a plain
                                    // end zone named after the bonus zone; for example, value100 0
                                    // gives InRentEndZone.
                                    RentFinishingZoneCondition.InRentEndZone(
                                        bonusZone.zoneInfo.description ?: "", activityData.vehicle.model.type)
                                }
                            condition = creditCondition
                        }
                    }

                    // condition holds the result of the last override that applied.
                    condition
                }
                else -> RentFinishingZoneCondition.OutsideOfEndZone
            }
        }
    }
}
