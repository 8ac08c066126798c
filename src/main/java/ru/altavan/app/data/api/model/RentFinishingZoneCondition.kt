/*
 * Classifies where a rental can end. Three zone cases carry an end-zone description and an
 * optional vehicle type, and two objects mark positions outside the end zone or the use zone.
 */
package ru.altavan.app.data.api.model

sealed class RentFinishingZoneCondition {
    data class InRentEndZone(
        val descriptionEndZone: String,
        val transportType: VehicleModel.Type?
    ) : RentFinishingZoneCondition()

    data class InBonusZone(
        val bonusData: BonusesResponse,
        val descriptionEndZone: String,
        val transportType: VehicleModel.Type?
    ) : RentFinishingZoneCondition()

    /**
     * The penalty case reuses BonusesResponse for its fine, just as the bonus case does for its
     * bonus.
     */
    data class InPenaltyZone(
        val fineData: BonusesResponse,
        val descriptionEndZone: String,
        val transportType: VehicleModel.Type?
    ) : RentFinishingZoneCondition()

    object OutsideOfEndZone : RentFinishingZoneCondition()
    object OutsideOfUseZone : RentFinishingZoneCondition()
}
