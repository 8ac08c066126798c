/*
 * Reads application settings from Firebase Remote Config through one shared FirebaseRemoteConfig
 * instance. The constructor registers in-app defaults for every key except the bonus parking
 * diameter, so most getters return a usable value before any fetch succeeds. updateData starts an
 * asynchronous fetch and activates the result only on success. The getters read whatever values
 * are active at the moment of the call, so reads made before activation come from the defaults or
 * from an earlier activation. Numeric settings are read as Long or Double and then narrowed to the
 * types the ConfigRepository interface returns.
 */
package ru.altavan.app.data.repository

import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import ru.altavan.app.Logger

/**
 * Репозиторий параметров приложения - реализация
 *
 * обеспечивает доступ к параметрам приложения, полученным от Firebase Remote Config
 */
class ConfigRepositoryImpl : ConfigRepository {
    /**
     * These are the remote parameter keys. The strings must match the remote parameter names
     * exactly, and several constant names differ from the key text they hold, so look up a setting
     * by its string rather than by its constant name.
     */
    companion object {
        private const val DISPLAY_PANELS_GO_THROUGH_FULL_REGISTRATION =
            "display_panels_go_through_full_registration"
        private const val IS_NAME_REQUIRED_FOR_BANK_CARD_OPERATIONS =
            "require_name_when_registering"
        private const val TRIPS_TO_RATE_APP = "trips_to_rate_app"
        private const val MIN_ANDROID_APP_VERSION = "min_android_app_version"
        private const val MIN_SCALE_MAP = "min_scale_map"
        private const val MAX_SCALE_MAP = "max_scale_map"
        private const val SHOW_POWER_RESERVE_IN_KM = "show_power_reserve_in_km"
        private const val MAX_SCALE_VISIBILITY_ZONE_USE_PIN = "max_scale_visibility_zone_use_pin"
        private const val MIN_SCALE_VISIBILITY_ZONE_END_POLYGON =
            "min_scale_visibility_zone_end_polygon"
        private const val MIN_SCALE_VISIBILITY_ZONE_END_PIN = "min_scale_visibility_zone_end_pin"
        private const val MIN_SCALE_VISIBILITY_BIKE_MINI = "min_scale_visibility_bike_mini"
        private const val MIN_SCALE_VISIBILITY_BIKE_PIN = "min_scale_visibility_bike_pin"
        private const val MIN_CHARGE_FOR_FREE_BATTERY_INDICATOR =
            "min_charge_for_free_batteryIndicator"
        private const val BONUS_PARKING_CIRCLE_DIAMETER = "bonus_parking_circle_diameter"
        private const val SEND_COMPACT_SIZED_FINISH_RENT_PHOTO =
            "send_compact_sized_finish_rent_photo"
        private const val WIDTH_OF_THE_PHOTO_PROBLEMS_OF_USERS =
            "width_of_the_photo_problems_of_users"
        private const val MINIMUM_NUMBER_OF_STARS_TO_OPEN_THE_APP_STORE =
            "minimum_number_of_stars_to_open_the_app_store"
        private const val MINIMUM_BALANCE_FOR_RENT = "minimum_balance_for_rent"
        private const val ACTIVATION_INSURANCE = "activation_insurance"
        private const val INSURANCE_PHONENUMBER = "insurance_phonenumber"
        private const val INSURANCE_URL_DETAILED_CONDITIONS = "insurance_url_detailed_conditions"
        private const val ENTER_EMAIL_FOR_BONUSES = "enter_email_for_bonuses"
        private const val SHOW_PAYMENT_ALERT = "show_payment_alert"
        private const val SHOW_BATTERY_PERCENT = "show_battery_percent"
        private const val SHOW_GREEN_BATTERY = "show_green_battery"
        private const val SHOW_YELLOW_BATTERY = "show_yellow_battery"
    }

    /**
     * Passed to fetch as the cache expiration in seconds. A fetch within 10 seconds of the last
     * successful one is served from the local cache instead of the server.
     */
    private val cacheExpirationSec = 10L
    private val remoteConfig: FirebaseRemoteConfig
    /**
     * These fallback thresholds are registered as defaults for the green and yellow battery keys.
     * They are also returned when the active value is zero or negative.
     */
    private var greenCharge = 80
    private var yellowCharge = 60

    init {
        // getInstance returns the process-wide instance, so the settings and defaults applied here
        // affect every other user of Remote Config in the app.
        remoteConfig = FirebaseRemoteConfig.getInstance()
        val remoteConfigSettings = FirebaseRemoteConfigSettings.Builder()
            .setDeveloperModeEnabled(false)
            .build()
        // Developer mode is off, so Firebase applies its normal fetch throttling instead of
        // allowing unlimited fetches.
        remoteConfig.setConfigSettings(remoteConfigSettings)
        // Getters return these values until a fetch is activated, and also for any key missing
        // from the fetched config. Numbers are stored without type, so the Int 8 given for
        // min_scale_map is still read back by getDouble as 8.0.
        val defaultConfigMap = mutableMapOf<String, Any>()
        defaultConfigMap[DISPLAY_PANELS_GO_THROUGH_FULL_REGISTRATION] = false
        defaultConfigMap[IS_NAME_REQUIRED_FOR_BANK_CARD_OPERATIONS] = false
        defaultConfigMap[MIN_ANDROID_APP_VERSION] = 230
        defaultConfigMap[TRIPS_TO_RATE_APP] = 2
        defaultConfigMap[SHOW_POWER_RESERVE_IN_KM] = false
        defaultConfigMap[MIN_SCALE_MAP] = 8
        defaultConfigMap[MAX_SCALE_MAP] = 20
        defaultConfigMap[MAX_SCALE_VISIBILITY_ZONE_USE_PIN] = 10
        defaultConfigMap[MIN_SCALE_VISIBILITY_ZONE_END_POLYGON] = 13
        defaultConfigMap[MIN_SCALE_VISIBILITY_ZONE_END_PIN] = 13
        defaultConfigMap[MIN_SCALE_VISIBILITY_BIKE_MINI] = 10
        defaultConfigMap[MIN_SCALE_VISIBILITY_BIKE_PIN] = 16
        defaultConfigMap[SHOW_POWER_RESERVE_IN_KM] = false
        defaultConfigMap[MIN_CHARGE_FOR_FREE_BATTERY_INDICATOR] = 50
        defaultConfigMap[SEND_COMPACT_SIZED_FINISH_RENT_PHOTO] = true
        defaultConfigMap[WIDTH_OF_THE_PHOTO_PROBLEMS_OF_USERS] = 200
        defaultConfigMap[MINIMUM_NUMBER_OF_STARS_TO_OPEN_THE_APP_STORE] = 4
        defaultConfigMap[MINIMUM_BALANCE_FOR_RENT] = 9
        defaultConfigMap[ACTIVATION_INSURANCE] = true
        defaultConfigMap[INSURANCE_PHONENUMBER] = "8 (800) 333-8-800"
        defaultConfigMap[INSURANCE_URL_DETAILED_CONDITIONS] =
            "https://www.renins.ru/about/rules/seagull"
        defaultConfigMap[ENTER_EMAIL_FOR_BONUSES] = false
        defaultConfigMap[SHOW_PAYMENT_ALERT] = false
        defaultConfigMap[SHOW_BATTERY_PERCENT] = true
        defaultConfigMap[SHOW_GREEN_BATTERY] = greenCharge
        defaultConfigMap[SHOW_YELLOW_BATTERY] = yellowCharge
        // The defaults must be set before any getter runs. Running setDefaults in the constructor
        // guarantees this for every caller.
        remoteConfig.setDefaults(defaultConfigMap)
    }

    /**
     * Обновляет данные на устройстве из Firebase.
     */
    override fun updateData() {
        // The fetch completes asynchronously, so this method returns before new values exist. A
        // caller that reads settings right after it still sees the previously active values.
        remoteConfig.fetch(cacheExpirationSec).addOnCompleteListener { task ->
            if (task.isSuccessful) {
                Logger.writeCommonDebugLog(javaClass.simpleName, "Fetch Succeeded")
                // Fetched values are held aside until they are activated. Without this call the
                // getters would keep returning the old set.
                remoteConfig.activateFetched()
            } else {
                // A failed fetch leaves the active values untouched, so the getters continue with
                // the defaults or the last activated config.
                Logger.writeCommonDebugLog(javaClass.simpleName, "Fetch Failed")
            }
        }
    }

    /**
     * Переключатель набора окошек в приложении
     *
     * @return true - самое полное, false - укороченное
     */
    override fun getIsDisplayPanelFullRegistration(): Boolean {
        return remoteConfig.getBoolean(DISPLAY_PANELS_GO_THROUGH_FULL_REGISTRATION)
    }

    /**
     * Переключатель обязательности заполнения ФИО при регистрации и добавлении банковской карты
     *
     * @return true - необходимо, false - не обязательно
     */
    override fun getIsNameRequiredForBankCardOperations(): Boolean {
        return remoteConfig.getBoolean(IS_NAME_REQUIRED_FOR_BANK_CARD_OPERATIONS)
    }

    /**
     * Количество поездок, после которых предлагается оценить приложение
     */
    override fun getTripsToRateApp(): Int {
        // The value is read as Long and narrowed with toInt, so a remote value outside the Int
        // range wraps around instead of being clamped. With the default, this returns 2.
        return remoteConfig.getLong(TRIPS_TO_RATE_APP).toInt()
    }

    /**
     * Получает минимальную допустимую версию приложения.
     */
    override fun getMinAppVersion(): Int {
        // This returns 230 until a fetched value is activated, and the same Long-to-Int narrowing
        // applies.
        return remoteConfig.getLong(MIN_ANDROID_APP_VERSION).toInt()
    }

    /**
     * Возвращает информацию необходимо ли показывать оставшуюся дальность езды на велосипеде
     * или нет
     */
    override fun isNeedShowPowerReserveInKm(): Boolean {
        return remoteConfig.getBoolean(SHOW_POWER_RESERVE_IN_KM)
    }

    /**
     * Возвращает минимальные и максимальные значения масштабируемости карт для определённых элементов
     */
    override fun getMapScaleSettings(): MapScaleSettings {
        // The arguments are positional, so their order here decides which MapScaleSettings field
        // gets each value. Each value is read as Double and narrowed to Float. With the defaults
        // this yields 8, 20, 10, 13, 13, 10, 16.
        return MapScaleSettings(
            remoteConfig.getDouble(MIN_SCALE_MAP).toFloat(),
            remoteConfig.getDouble(MAX_SCALE_MAP).toFloat(),
            remoteConfig.getDouble(MAX_SCALE_VISIBILITY_ZONE_USE_PIN).toFloat(),
            remoteConfig.getDouble(MIN_SCALE_VISIBILITY_ZONE_END_POLYGON).toFloat(),
            remoteConfig.getDouble(MIN_SCALE_VISIBILITY_ZONE_END_PIN).toFloat(),
            remoteConfig.getDouble(MIN_SCALE_VISIBILITY_BIKE_MINI).toFloat(),
            remoteConfig.getDouble(MIN_SCALE_VISIBILITY_BIKE_PIN).toFloat()
        )
    }

    override fun getMaxBatteryPercentage(): Int {
        // This reads the min_charge_for_free_batteryIndicator key, whose default is 50.
        return remoteConfig.getLong(MIN_CHARGE_FOR_FREE_BATTERY_INDICATOR).toInt()
    }

    override fun getBonusZoneDiameter(): Double {
        // No default is registered for this key. Until a config containing it is activated,
        // Firebase returns its static numeric default of 0.0.
        return remoteConfig.getDouble(BONUS_PARKING_CIRCLE_DIAMETER)
    }

    /**
     * Компактный размер фоток на окончание аренды
     */
    override fun getFinishRentPhotoIsCompact(): Boolean {
        // The default is true, so compact photos are sent unless the remote config turns this off.
        return remoteConfig.getBoolean(SEND_COMPACT_SIZED_FINISH_RENT_PHOTO)
    }

    /**
     * Ширина сжатой фотографии
     */
    override fun getWidthForPhotoProblems(): Long {
        // The value is returned as Long without narrowing, and the default is 200.
        return remoteConfig.getLong(WIDTH_OF_THE_PHOTO_PROBLEMS_OF_USERS)
    }

    /**
     * Минимальный баланс пользователя для возможности аренды
     */
    override fun getMinimumBalanceRent(): Long {
        // The value is returned as Long, and the default is 9.
        return remoteConfig.getLong(MINIMUM_BALANCE_FOR_RENT)
    }

    /**
     * Минимальное количество звезд, при котором предлагается открыть Google Play
     */
    override fun getNumberOsStarsToOpenTheAppStore(): Int {
        // The default is 4. The same Long-to-Int narrowing applies as for the other Int settings.
        return remoteConfig.getLong(MINIMUM_NUMBER_OF_STARS_TO_OPEN_THE_APP_STORE).toInt()
    }

    /**
     * Включена ли страховка
     */
    override fun getActivationInsurance() = remoteConfig.getBoolean(ACTIVATION_INSURANCE)

    /**
     * Телефон страховки
     */
    override fun getInsurancePhonenumber() = remoteConfig.getString(INSURANCE_PHONENUMBER)

    /**
     * Ссылка на страховку
     */
    override fun getUrlInsuranceDetailedConditions() =
        remoteConfig.getString(INSURANCE_URL_DETAILED_CONDITIONS)

    override fun getIsEnterEmailForBonuses(): Boolean {
        return remoteConfig.getBoolean(ENTER_EMAIL_FOR_BONUSES)
    }

    override fun getIsShowPaymentAlert(): Boolean {
        return remoteConfig.getBoolean(SHOW_PAYMENT_ALERT)
    }

    override fun isShowFbCharge(): Boolean {
        // This reads the show_battery_percent key, which defaults to true.
        return remoteConfig.getBoolean(SHOW_BATTERY_PERCENT)
    }

    override fun getGreenCharge(): Int {
        // A value of 0 or below falls back to greenCharge. For example, a remote 0 gives 80 and a
        // remote 75 gives 75.
        val result = remoteConfig.getLong(SHOW_GREEN_BATTERY).toInt()
        return if (result <= 0) greenCharge else result
    }

    override fun getYellowCharge(): Int {
        // This uses the same fallback with yellowCharge: a remote -5 gives 60 and a remote 40
        // gives 40. Nothing here orders this threshold against the green one.
        val result = remoteConfig.getLong(SHOW_YELLOW_BATTERY).toInt()
        return if (result <= 0) yellowCharge else result
    }
}
