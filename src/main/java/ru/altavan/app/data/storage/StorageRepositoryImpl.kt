/*
 * Implements StorageRepository as a process-wide singleton over two stores: Hawk holds serialized
 * objects, lists, sets and several flags, while the default SharedPreferences holds tokens, phone
 * and region settings and other primitives. Each getter reads its own key with a fallback, so a
 * fresh install yields empty collections, zero counts or the stated defaults instead of stored
 * data. Writes to SharedPreferences use apply(), which returns before the disk write finishes,
 * while clearAll uses commit() and touches only SharedPreferences. Hawk must be initialised, and
 * App.context set, before the first call.
 */
package ru.altavan.app.data.storage

import android.content.SharedPreferences
import android.preference.PreferenceManager

import com.orhanobut.hawk.Hawk

import java.util.Date

import ru.altavan.app.App
import ru.altavan.app.data.api.model.BonusesProfileResponse
import ru.altavan.app.data.api.model.CardsResponse
import ru.altavan.app.data.api.model.ImportantNews
import ru.altavan.app.data.api.model.MapCoordinates
import ru.altavan.app.data.api.model.PackagesResponse
import ru.altavan.app.data.api.model.RatesResponse
import ru.altavan.app.data.api.model.VehicleModel

object StorageRepositoryImpl : StorageRepository {

    /**
     * Keys for both stores; each name must stay unchanged, or values already written under the old
     * name can no longer be read.
     */
    private const val BIKE_MODELS_KEY = "bike_models"
    private const val RATES_KEY = "rates"
    private const val BIKE_NUMBER_KEY = "bike_number"
    private const val POINTS_KEY = "points_key"

    private const val DEPOSIT_PACKAGES_KEY = "deposit_packages_key"
    private const val DEPOSIT_AMOUNT_KEY = "deposit_amount_key"
    private const val PROFILE_BONUSES_KEY = "profile_bonuses_key"
    private const val BANK_CARDS = "bank_cards"

    private const val NOTIFICATION_TOKEN_KEY = "notification_token_key"
    private const val NEED_UPDATE_NOTIFICATION_TOKEN_KEY = "need_update_notification_token_key"
    private const val IS_APP_RATED = "is_app_rated"
    private const val IS_REGISTRATION_CARD_ATTACH_STEP_PASSED = "is_registration_card_attach_step_passed"
    private const val SCOOTER_INSTRUCTION_VIEWS_COUNT = "scooter_instruction_views_count"

    private const val VEHICLE_TYPE_FILTER = "vehicle_type_filter"
    private const val LAST_NEWS_READ_DATE = "last_news_read_date"
    private const val ID_NEWS = "id_news"
    private const val SHOW_ON_START_NEWS = "show_on_start_news"

    private const val IS_FIRST_LAUNCH = "is_first_launch"
    private const val APPS_FLAYER_ID = "apps_flayer_id"
    private const val ADVERTISING_ID = "advertising_id"
    private const val FIRST_START = "first_start"

    private const val USE_APPLE_PAY = "use_apple_pay"


    /**
     * Created on first access, so App.context must already be set by then; every
     * SharedPreferences-backed method goes through this one instance.
     */
    private val prefs: SharedPreferences by lazy { PreferenceManager.getDefaultSharedPreferences(App.context) }

    override fun putBikeModels(vehicleModels: List<VehicleModel>) {
        Hawk.put(BIKE_MODELS_KEY, vehicleModels)
    }

    /**
     * Reads the list written by putBikeModels, falling back to an empty list when nothing was
     * stored.
     */
    override fun getVehicleModels(): List<VehicleModel> =
        Hawk.get(BIKE_MODELS_KEY, emptyList())

    override fun putRates(rates: List<RatesResponse>) {
        Hawk.put(RATES_KEY, rates)
    }

    override fun getRates(): List<RatesResponse> {
        return Hawk.get(RATES_KEY, emptyList())
    }

    override fun putDepositPackages(depositPackages: PackagesResponse) {
        Hawk.put(DEPOSIT_PACKAGES_KEY, depositPackages)
    }

    override fun getDepositPackages(): PackagesResponse {
        return Hawk.get(DEPOSIT_PACKAGES_KEY)
    }

    override fun putDepositAmount(amount: Double) {
        Hawk.put(DEPOSIT_AMOUNT_KEY, amount)
    }

    override fun getDepositAmount(): Double = Hawk.get(DEPOSIT_AMOUNT_KEY, 0.0)

    override fun putProfileBonuses(profileBonuses: BonusesProfileResponse) {
        Hawk.put(PROFILE_BONUSES_KEY, profileBonuses)
    }

    override fun getProfileBonuses(): BonusesProfileResponse? {
        // Hawk returns null for a key that was never written, and the nullable return passes that
        // on.
        return Hawk.get(PROFILE_BONUSES_KEY)
    }

    override fun putBankCards(bankCards: List<CardsResponse>) {
        Hawk.put(BANK_CARDS, bankCards)
    }

    override fun getBankCards(): List<CardsResponse> = Hawk.get(BANK_CARDS, emptyList())

    override fun putBikeNumber(bikeNumber: String) {
        Hawk.put(BIKE_NUMBER_KEY, bikeNumber)
    }

    override fun getBikeNumber(): String = Hawk.get(BIKE_NUMBER_KEY, "")

    override fun putSearchPoints(points: List<MapCoordinates>) {
        Hawk.put(POINTS_KEY, points)
    }

    override fun getSearchPoints(): List<MapCoordinates> {
        return Hawk.get(POINTS_KEY, emptyList())
    }

    /**
     * Token keys are literal strings rather than constants, so the writer and reader must keep the
     * same spelling.
     */
    override fun putToken(value: String) = prefs.edit().putString("token", value).apply()
    override fun getToken(): String? = prefs.getString("token", null)

    override fun putRefreshToken(value: String) = prefs.edit().putString("refreshtoken", value).apply()
    override fun getRefreshToken(): String? = prefs.getString("refreshtoken", null)

    override fun putTokenExpiration(tokenExpiration: Long) = prefs.edit().putLong("lastTokenUpdate", tokenExpiration).apply()
    /**
     * -1 is the fallback meaning nothing was stored.
     */
    override fun getTokenExpiration(): Long = prefs.getLong("lastTokenUpdate", -1)

    override fun putPhoneNumber(phoneNumber: String) = prefs.edit().putString("phoneNumber", phoneNumber).apply()
    /**
     * getString is typed nullable, so the elvis turns a null result into an empty string to keep
     * the non-null return.
     */
    override fun getPhoneNumber(): String = prefs.getString("phoneNumber", "") ?: ""

    override fun putCountryCode(countryCode: Int) {
        prefs.edit().putInt("countryCode", countryCode).apply()
    }

    override fun getCountryCode(): Int {
        // With nothing stored, this getter and the two below return 7, "RU" and "Россия" as their
        // defaults.
        return prefs.getInt("countryCode", 7)
    }

    override fun putRegionCode(regionCode: String) {
        prefs.edit().putString("regionCode", regionCode).apply()
    }

    override fun getRegionCode(): String {
        return prefs.getString("regionCode", "RU") ?: "RU"
    }

    override fun putCountryName(countryName: String) {
        prefs.edit().putString("countryName", countryName).apply()
    }

    override fun getCountryName(): String {
        return prefs.getString("countryName", "Россия") ?: "Россия"
    }

    override fun putBluetoothToken(bluetoothToken: Int) {
        prefs.edit().putInt("bluetooth_token", bluetoothToken).apply()
    }

    override fun getBluetoothToken(): Int {
        return prefs.getInt("bluetooth_token", 0)
    }

    override fun putNeedUpdateNotificationToken(isNeedUpdate: Boolean) {
        prefs.edit().putBoolean(NEED_UPDATE_NOTIFICATION_TOKEN_KEY, isNeedUpdate).apply()
    }

    override fun getNeedUpdateNotificationToken(): Boolean {
        // Defaults to true, so a fresh install reports that the notification token needs updating
        // until false is written.
        return prefs.getBoolean(NEED_UPDATE_NOTIFICATION_TOKEN_KEY, true)
    }

    override fun putIsAppRated(isAppRated: Boolean) {
        prefs.edit().putBoolean(IS_APP_RATED, isAppRated).apply()
    }

    override fun getIsAppRated(): Boolean {
        return prefs.getBoolean(IS_APP_RATED, false)
    }

    override fun getIsRegistrationCardAttachStepPassed(): Boolean {
        return prefs.getBoolean(IS_REGISTRATION_CARD_ATTACH_STEP_PASSED, false)
    }

    override fun putIsRegistrationCardAttachStepPassed(isStepPassed: Boolean) {
        prefs.edit().putBoolean(IS_REGISTRATION_CARD_ATTACH_STEP_PASSED, isStepPassed).apply()
    }

    override fun getScooterInstructionViewsCount(): Long = prefs.getLong(SCOOTER_INSTRUCTION_VIEWS_COUNT, 0)

    override fun putScooterInstructionViewsCount(count: Long) = prefs.edit().putLong(SCOOTER_INSTRUCTION_VIEWS_COUNT, count).apply()

    override fun getFilteredVehicleTypes(): Set<VehicleModel.Type> {
        // The fallback is an empty mutable set when no filter was saved.
        return Hawk.get(VEHICLE_TYPE_FILTER, mutableSetOf())
    }

    override fun putFilteredVehicleTypes(filteredVehicleTypes: Set<VehicleModel.Type>) {
        Hawk.put(VEHICLE_TYPE_FILTER, filteredVehicleTypes)
    }

    override fun putLastNewsReadDate(date: Date) {
        // Stored as epoch milliseconds, because SharedPreferences cannot hold a Date.
        prefs.edit().putLong(LAST_NEWS_READ_DATE, date.time).apply()
    }

    override fun getLastNewsReadDate(): Date {
        // A new Date is created and its time replaced with the stored millis; with nothing stored
        // the result has time 0, the epoch.
        return Date().apply {
            time = prefs.getLong(LAST_NEWS_READ_DATE, 0)
        }
    }

    override fun addReadNewsId(oldNews: ImportantNews) {
        // Read-modify-write: the stored set is copied into a mutable set and the id added, so
        // re-adding id 5 to {3, 5} leaves {3, 5}, while id 8 gives {3, 5, 8}.
        val newReadNews = getReadNewsId().toMutableSet().apply { add(oldNews.id) }
        // The whole set is written back under one key on every call.
        Hawk.put(ID_NEWS, newReadNews)
    }

    /**
     * Empty set until a news id has been added.
     */
    override fun getReadNewsId(): Set<Int> = Hawk.get(ID_NEWS, emptySet())

    override fun setNeedShowOnStartNews(isNeedShow: Boolean) {
        Hawk.put(SHOW_ON_START_NEWS, isNeedShow)
    }

    override fun getNeedShowOnStartNews(): Boolean = Hawk.get(SHOW_ON_START_NEWS, false)

    /**
     * Defaults to true until setIsFirstLaunch(false) is stored; FIRST_START is a different key, so
     * isFirstStart is tracked on its own.
     */
    override fun isFirstLaunch(): Boolean = Hawk.get(IS_FIRST_LAUNCH, true)

    override fun setIsFirstLaunch(firstLaunch: Boolean) {
        Hawk.put(IS_FIRST_LAUNCH, firstLaunch)
    }

    override fun setAppsFlayerId(appsFlayerId: String) {
        Hawk.put(APPS_FLAYER_ID, appsFlayerId)
    }

    /**
     * Null when never set, unlike getAdvertisingId, which maps a missing value to an empty string.
     */
    override fun getAppsFlayerId(): String? = Hawk.get(APPS_FLAYER_ID)

    override fun setAdvertisingId(advertisingId: String) {
        Hawk.put(ADVERTISING_ID, advertisingId)
    }

    override fun firstStart(firstStartApp: Boolean) {
        Hawk.put(FIRST_START, firstStartApp)
    }

    override fun isFirstStart(): Boolean = Hawk.get(FIRST_START, true)

    override fun setUseApplePay(useApplePay: Boolean) {
        Hawk.put(USE_APPLE_PAY, useApplePay)
    }

    override fun useApplePay(): Boolean = Hawk.get(USE_APPLE_PAY, false)

    /**
     * The explicit type argument fixes Hawk.get to String, and the elvis returns an empty string
     * when nothing was stored.
     */
    override fun getAdvertisingId(): String = Hawk.get<String>(ADVERTISING_ID) ?: ""

    override fun clearAll() {
        // commit() writes synchronously, so the clear is on disk when this returns; Hawk-held
        // values such as vehicle models, rates and read news ids are not removed.
        prefs.edit().clear().commit()
    }
}
