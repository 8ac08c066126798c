/*
 * Declares the key-value contract the app uses to keep cached server responses, auth tokens, user
 * and region settings, one-shot flags and news-reading state between launches. Each value has a
 * put/get or set/get pair that callers use directly, with no other ordering between calls. Most
 * getters return a fallback when nothing was stored, while those typed nullable report absence as
 * null. StorageRepositoryImpl is the implementation shown, handed out through
 * StorageRepositoryProvider.
 */
package ru.altavan.app.data.storage

import java.util.Date

import ru.altavan.app.data.api.model.BonusesProfileResponse
import ru.altavan.app.data.api.model.CardsResponse
import ru.altavan.app.data.api.model.ImportantNews
import ru.altavan.app.data.api.model.MapCoordinates
import ru.altavan.app.data.api.model.PackagesResponse
import ru.altavan.app.data.api.model.RatesResponse
import ru.altavan.app.data.api.model.VehicleModel

interface StorageRepository {
    /**
     * The writer is named for bikes but shares its key with getVehicleModels, so these two form
     * one pair.
     */
    fun putBikeModels(vehicleModels: List<VehicleModel>)
    fun getVehicleModels(): List<VehicleModel>

    fun putRates(rates: List<RatesResponse>)
    fun getRates(): List<RatesResponse>

    fun putDepositPackages(depositPackages: PackagesResponse)
    fun getDepositPackages(): PackagesResponse

    fun putDepositAmount(amount: Double)
    fun getDepositAmount(): Double

    fun putProfileBonuses(profileBonuses: BonusesProfileResponse)
    /**
     * Null when no bonuses were saved yet.
     */
    fun getProfileBonuses(): BonusesProfileResponse?

    fun putBankCards(bankCards: List<CardsResponse>)
    fun getBankCards(): List<CardsResponse>

    fun putBikeNumber(bikeNumber: String)
    fun getBikeNumber(): String

    fun putSearchPoints(points: List<MapCoordinates>)
    fun getSearchPoints(): List<MapCoordinates>

    fun putToken(value: String)
    fun getToken(): String?

    fun putRefreshToken(value: String)
    fun getRefreshToken(): String?

    fun putTokenExpiration(tokenExpiration: Long)
    /**
     * The implementation returns -1 when nothing was stored.
     */
    fun getTokenExpiration(): Long

    fun putPhoneNumber(phoneNumber: String)
    fun getPhoneNumber(): String

    fun putCountryCode(countryCode: Int)
    fun getCountryCode(): Int

    fun putRegionCode(regionCode: String)
    fun getRegionCode(): String

    fun putCountryName(countryName: String)
    fun getCountryName(): String

    fun putBluetoothToken(bluetoothToken: Int)
    fun getBluetoothToken(): Int

    fun putNeedUpdateNotificationToken(isNeedUpdate: Boolean)
    fun getNeedUpdateNotificationToken(): Boolean

    fun putIsAppRated(isAppRated: Boolean)
    fun getIsAppRated(): Boolean

    fun putIsRegistrationCardAttachStepPassed(isStepPassed: Boolean)
    fun getIsRegistrationCardAttachStepPassed(): Boolean

    fun getScooterInstructionViewsCount(): Long
    fun putScooterInstructionViewsCount(count: Long)

    fun getFilteredVehicleTypes(): Set<VehicleModel.Type>
    fun putFilteredVehicleTypes(filteredVehicleTypes: Set<VehicleModel.Type>)

    fun putLastNewsReadDate(date: Date)
    fun getLastNewsReadDate(): Date

    /**
     * Only the news id is kept, and ids accumulate in the set returned by getReadNewsId.
     */
    fun addReadNewsId(oldNews: ImportantNews)
    fun getReadNewsId(): Set<Int>

    fun setNeedShowOnStartNews(isNeedShow: Boolean)
    fun getNeedShowOnStartNews(): Boolean

    /**
     * A separate flag from isFirstStart below, with its own key, so setting one leaves the other
     * unchanged.
     */
    fun isFirstLaunch(): Boolean
    fun setIsFirstLaunch(firstLaunch: Boolean)

    fun setAppsFlayerId(appsFlayerId: String)
    fun getAppsFlayerId(): String?

    fun setAdvertisingId(advertisingId: String)
    fun getAdvertisingId(): String

    fun firstStart(firstStartApp: Boolean)
    fun isFirstStart(): Boolean

    fun setUseApplePay(useApplePay: Boolean)
    fun useApplePay(): Boolean

    /**
     * In the implementation this clears only the SharedPreferences half, and values kept through
     * Hawk remain.
     */
    fun clearAll()
}
