package ru.altavan.app.ui.main.map

import android.Manifest
import android.content.Context
import android.location.Location
import com.amplitude.api.Amplitude
import com.amplitude.api.Identify
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.VisibleRegion
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import java.util.Locale
import moxy.InjectViewState
import ru.altavan.app.AmplitudeLogger
import ru.altavan.app.addSchedulers
import ru.altavan.app.data.api.model.ActivitiesResponse
import ru.altavan.app.data.api.model.ActivityData
import ru.altavan.app.data.api.model.ActivityStatus
import ru.altavan.app.data.api.model.CardsResponse
import ru.altavan.app.data.api.model.ProfileResponse
import ru.altavan.app.data.api.model.UserZoneStatusWarningModel
import ru.altavan.app.data.api.model.Vehicle
import ru.altavan.app.data.api.model.VehicleModel
import ru.altavan.app.data.api.model.VerificationStatus
import ru.altavan.app.data.api.model.Zone
import ru.altavan.app.data.repository.AnalyticService
import ru.altavan.app.data.repository.ConfigRepository
import ru.altavan.app.data.repository.ConfigRepositoryProvider
import ru.altavan.app.data.repository.MapScaleSettings
import ru.altavan.app.data.repository.OrderingRepositoryProvider
import ru.altavan.app.data.repository.PaymentRepositoryProvider
import ru.altavan.app.data.storage.StorageRepositoryImpl
import ru.altavan.app.data.storage.StorageSplashRepositoryHawkImpl
import ru.altavan.app.data.token.TokenManagerProvider
import ru.altavan.app.ui.base.BasePresenter
import ru.altavan.app.utils.PermissionUtils

@InjectViewState
class MapPresenter(
        analyticService: AnalyticService,
        private val configRepository: ConfigRepository
) : BasePresenter<MapView>(analyticService) {

    /*********************** properties, which are keeping activities data ***************/

    private var currentActivities = arrayOfNulls<ActivityData?>(5)

    var inspectedActivity: ActivityData? = null

    private var data: ActivityData? = null

    private var inspectionTimer: Disposable? = null

    private var elapsedTime: Long = 0L
        private set

    private var updatesDisposable: Disposable? = null

    /*********************** service properties *****************************************/

    private var currentCoordinate: LatLng? = null

    /**
     * The end zones cache is read from the config provider on first use, not when the presenter is
     * built.
     */
    private val endZonesCache by lazy {
        ConfigRepositoryProvider.instance.endZonesCache
    }

    val disposables = CompositeDisposable()

    private var currentlySelectedVehicle: Vehicle? = null

    private var bikeIndex = 0

    private var bonusZoneToGo: Zone? = null

    var isNeedUserLocation: Boolean = false

    private var isNavDrawerInit: Boolean = false

    private var lastSentActivityResponse: ActivitiesResponse? = null

    private var vehicleWasClicked: Boolean = false

    /*********************** map-related properties ************************************/

    private var lastLatitude = -1.0

    private var lastLongitude = -1.0

    private var lastTargetLatitude = -1.0

    private var lastTargetLongitude = -1.0

    private var lastZoom = 16f

    /**
     * Unlike endZonesCache, the scale settings are read when the presenter is constructed.
     */
    private val mapZoomSettings: MapScaleSettings = ConfigRepositoryProvider.instance.getMapScaleSettings()

    lateinit var mapVisibleRegion: VisibleRegion

    /*********************** timers & limits *************************************************/

    private var bookingTimer = arrayOfNulls<Disposable?>(5) // таймер для бронирования

    private var lowBatteryHolidayTimer = arrayOfNulls<Disposable?>(5) // таймер для акции на каникулах

    private var waitingTimer = arrayOfNulls<Disposable?>(5) // таймер ожидания самоката

    private var orderTimer = arrayOfNulls<Disposable?>(5) // таймер поездки

    private var allowableBookingCountPerDay: Int = 0 // разрешенное ограничение на бронирования

    private var bookingsLeft: Int = 0 // количество доступных бронирований после проверки

    private var mBluetoothToken: Int = 0

    /*********************** status properties **************************************************/

    private var hasAuth = true //имеется ли авторизация у пользователя

    private var hasNetworkConnection = true

    private var problemReportedInThisSession = false //была ли отправлена проблема в текущей сессии

    var currentZoomLevel = -1f

    private var isOrdering = arrayOfNulls<Boolean?>(5) //происходит ли процесс заказа

    /**
     * This array has three entries, while the timer and activity arrays have five slots.
     */
    private var status = arrayOf(ActivityStatus.NA, ActivityStatus.NA, ActivityStatus.NA) //статус текущего заказа

    private var countTrips = 0

    private var firstStart = true

    private var currentUserZoneStatus = UserZoneStatusWarningModel()

    /**
     * Taken from storage once, at construction.
     */
    private var filteredVehicleTypes: Set<VehicleModel.Type> = StorageRepositoryImpl.getFilteredVehicleTypes()

    private var isParkingFilterEnabled = false

    private var originIndex = 0

    private var zonesDrawed = arrayListOf<String>()

    private var endZoneList = arrayListOf<Zone>()

    /**********************  exposed methods ************************************************/

    fun onMoveToForeground() {
        getActivities()
        subscribeToMessages()
    }

    fun onMoveToBackground() {
        // The field is nulled as well as disposed, so no disposed subscription is left behind once
        // the socket is closed.
        updatesDisposable?.dispose()
        updatesDisposable = null
        OrderingRepositoryProvider.instance.closeSocket()
    }

    override fun onFirstViewAttach() {
        super.onFirstViewAttach()
        viewState.getMyCoordinate()

    }

    fun setAuth(isAuth: Boolean) {
        hasAuth = isAuth
    }

    fun isUserAuth(): Boolean {
        return hasAuth
    }

    fun showNews(location: Location, sysLocale: Locale) {
        if (hasAuth) {
            val profileDisposable = TokenManagerProvider.getInstance().getUserToken()
                    .addSchedulers()
                    .subscribe({
                        if (StorageRepositoryImpl.getProfileShowNewsStatus() != "") {
                            viewState.showNewsDialog(location, sysLocale)
                        }
                    }, {
                        // A failed token request drops the auth flag, so the next showNews call
                        // does nothing until setAuth(true).
                        viewState.showAuthInterface()
                        hasAuth = false
                    })
            track(profileDisposable)
            // The filter button is shown as active whenever any vehicle type is filtered. This
            // happens without waiting for the token result.
            viewState.setupVehicleTypeFilterButton(filteredVehicleTypes.isNotEmpty())
        }
    }

    private fun determineUserRegistrationState(profile: ProfileResponse): MapView.FullRegistrationState {
        return when (profile.verificationStatus) {
            // Approved and NotApproved both count as a finished registration. Any status not
            // listed, such as New, means waiting for registration.
            VerificationStatus.Approved,
            VerificationStatus.NotApproved -> MapView.FullRegistrationState.RegistrationFinished
            VerificationStatus.InProcess -> MapView.FullRegistrationState.VerificationInProcess
            VerificationStatus.DataWaiting -> MapView.FullRegistrationState.WaitingForDocuments
            else -> MapView.FullRegistrationState.WaitingForRegistration
        }
    }

    fun onLogout() {
        hasAuth = false
        currentActivities.fill(null, fromIndex = 0, toIndex = 2)
        // Panels 0 to 4 match the five slots of the per-activity arrays.
        viewState.hideVehiclePanel(0)
        viewState.hideVehiclePanel(1)
        viewState.hideVehiclePanel(2)
        viewState.hideVehiclePanel(3)
        viewState.hideVehiclePanel(4)
    }

    fun onMapReady() { // карта загрузилась
        viewState.checkLocationPermission(123)
    }

    fun onLocationClick() {
        // The coordinates start at -1.0, and that value goes to the camera if nothing has set them
        // yet.
        viewState.moveZoomCamera(lastLatitude, lastLongitude, 18)
    }

    fun onLoginClick() {
        viewState.showEnterPhoneScreen()
    }

    fun userProperties(context: Context) {
        val numberAmplitude: String = StorageRepositoryImpl.getPhoneNumber()
        val countryAmplitude: String = when {
            // The prefixes are checked in order, and only the leading digits are compared. A
            // number starting with "7" gives "RU" whatever follows.
            numberAmplitude.startsWith("38") -> "UA"
            numberAmplitude.startsWith("7") -> "RU"
            numberAmplitude.startsWith("35") -> "CY"
            else -> "NONE"
        }
        val gpsIsEnable = PermissionUtils.isPermissionGranted(context, Manifest.permission.ACCESS_FINE_LOCATION)
        val bluetoothIsEnable = PermissionUtils.isPermissionGranted(context, Manifest.permission.BLUETOOTH)
        val lastPurchaseDateAmplitude: String? = StorageRepositoryImpl.getProfileBonuses()?.lastPurchase?.dateTimeUtc
        val profile: ProfileResponse? = StorageSplashRepositoryHawkImpl.getProfile()
        val lastOrderTariffAmplitude: String? = profile?.lastOrderZoneName
        val cohortAmplitude: String? = profile?.registrationDate
        val validatedCardAmplitude: List<CardsResponse>? = StorageSplashRepositoryHawkImpl.getBankCards()

        val identify = Identify()
                .set("Phone number", numberAmplitude)
                .set("Phone country", countryAmplitude)
                .set("Notifications", "off")
                .set("GPS", if (gpsIsEnable) "on" else "off")
                .set("Bluetooth", if (bluetoothIsEnable) "on" else "off")
                .set("Total Rides", profile?.statisticsResponse?.tripCount.toString())
                .set("Last Purchased Date", lastPurchaseDateAmplitude.toString())
                .set("Registration Cohort", cohortAmplitude.toString())
                .set("Tariff City", lastOrderTariffAmplitude.toString())
                .set("Payment", if (validatedCardAmplitude.isNullOrEmpty()) "off" else "on")

        Amplitude.getInstance().identify(identify)
        // With no stored profile, the user id is set to null.
        Amplitude.getInstance().setUserId(profile?.id)
    }

    fun onRentClick() {
        val rentDisposable = PaymentRepositoryProvider.instance.getProfile()
                .addSchedulers()
                .doOnSubscribe {
                    viewState.showLoading()
                }
                .doFinally {
                    viewState.hideLoading()
                }
                .subscribe({ response ->
                    if (!response.isPaymentMethodValidation) {
                        viewState.showPaymentNotLinkedDialog()
                    } else {
                        viewState.moveToLocation(true)
                        // These are stored before scanVehicle() because the QR screen receives
                        // lastLatitude and lastLongitude.
                        lastLatitude = response.latitude
                        lastLongitude = response.longitude
                        scanVehicle()
                    }
                }, this::handleError)
        track(rentDisposable)
    }

    private fun scanVehicle() = handleUserPaymentStatus {
        if (currentlySelectedVehicle == null) {
            viewState.showOpenWithQRCodeScreen(
                    latitude = lastLatitude,
                    longitude = lastLongitude,
                    selectedVehicle = currentlySelectedVehicle)
        } else {
            // Even when the vehicle needs verification, only New and NotApproved profiles are
            // stopped here. NotApproved blocks this order although determineUserRegistrationState
            // counts it as RegistrationFinished.
            if (currentlySelectedVehicle!!.model.orderRule?.needVerification == true) { // если заказ запрещен, показываем диалог
                val listStatus = arrayOf(VerificationStatus.New, VerificationStatus.NotApproved)

                // The `!!` throws if no profile is stored when a vehicle with this rule is
                // selected.
                if (StorageSplashRepositoryHawkImpl.getProfile()!!.verificationStatus in listStatus) {
                    viewState.showNeedFullRegistrationAlert()
                    return@handleUserPaymentStatus
                }
            }
            viewState.showOpenWithQRCodeScreen(
                    latitude = lastLatitude,
                    longitude = lastLongitude,
                    selectedVehicle = currentlySelectedVehicle)
        }
    }

    private fun orderingVehicleLog() {
        // Index of the first empty slot among the first three activities, or 3 when all three are
        // filled. For example, slots 0 and 1 filled and slot 2 null gives 2. Slots 3 and 4 are
        // never checked.
        val countOwnOrder = when {
            currentActivities[0] == null -> 0
            currentActivities[1] == null -> 1
            currentActivities[2] == null -> 2
            else -> 3
        }

        // index of the first booking timer slot whose hash code is 0 (null counts as 0)
        val countOrderCollect = when {
            (bookingTimer[0]?.hashCode() ?: 0) == 0 -> 0
            (bookingTimer[1]?.hashCode() ?: 0) == 0 -> 1
            (bookingTimer[2]?.hashCode() ?: 0) == 0 -> 2
            else -> 3
        }
        // countOrderCollect and countOwnOrder are passed in that order, each 0 to 3, together with
        // "map" as the screen.
        AmplitudeLogger.clickScanLog(countOrderCollect, countOwnOrder, "map")
    }
}
