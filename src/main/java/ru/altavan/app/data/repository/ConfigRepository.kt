package ru.altavan.app.data.repository

/**
 * Read-only app settings; updateData is the only refresh operation this interface declares.
 */
interface ConfigRepository {

    val insurancePhonenumber: String

    val tripsToRateApp: Int

    val numberOsStarsToOpenTheAppStore: Int

    val urlInsuranceDetailedConditions: String

    val greenCharge: Int

    val yellowCharge: Int

    val widthForPhotoProblems: Long

    val bonusZoneDiameter: Double

    val mapScaleSettings: MapScaleSettings

    fun getIsShowPaymentAlert(): Boolean

    fun getIsDisplayPanelFullRegistration(): Boolean

    val isNeedShowPowerReserveInKm: Boolean

    val finishRentPhotoIsCompact: Boolean

    val minAppVersion: Int

    fun getIsEnterEmailForBonuses(): Boolean

    val minimumBalanceRent: Long

    fun getIsNameRequiredForBankCardOperations(): Boolean

    val maxBatteryPercentage: Int

    val isShowFbCharge: Boolean

    val activationInsurance: Boolean

    fun updateData()
}
