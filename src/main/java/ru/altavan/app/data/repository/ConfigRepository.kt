/*
 * Read-only access to app settings such as charge thresholds, insurance contact, rating prompts,
 * minimum version and feature switches. The getters return plain values synchronously, with no
 * error or async channel. updateData takes no arguments and returns nothing, so callers see a
 * refresh only by reading the getters again.
 */
package ru.altavan.app.data.repository

interface ConfigRepository {

    fun getInsurancePhonenumber(): String

    fun getTripsToRateApp(): Int

    fun getNumberOsStarsToOpenTheAppStore(): Int

    fun getUrlInsuranceDetailedConditions(): String

    fun getGreenCharge(): Int

    fun getYellowCharge(): Int

    fun getWidthForPhotoProblems(): Long

    fun getBonusZoneDiameter(): Double

    fun getMapScaleSettings(): MapScaleSettings

    fun getIsShowPaymentAlert(): Boolean

    fun getIsDisplayPanelFullRegistration(): Boolean

    fun isNeedShowPowerReserveInKm(): Boolean

    fun getFinishRentPhotoIsCompact(): Boolean

    fun getMinAppVersion(): Int

    fun getIsEnterEmailForBonuses(): Boolean

    fun getMinimumBalanceRent(): Long

    fun getIsNameRequiredForBankCardOperations(): Boolean

    fun getMaxBatteryPercentage(): Int

    fun isShowFbCharge(): Boolean

    fun getActivationInsurance(): Boolean

    /**
     * Returns no result or signal, so callers cannot tell when or whether new values arrived.
     */
    fun updateData()
}
