/*
 * Drives the main map screen: it loads free vehicles and zones for the visible area, keeps up to
 * five concurrent rentals, and turns each server update into commands on the Moxy view state.
 * Rentals live in five numbered slots. The same slot number indexes currentActivities, the
 * booking, waiting, order and low-battery timer arrays, and every view call that takes a slot,
 * such as hideVehiclePanel or updateRideTime. Activity data arrives two ways, the REST call in
 * getActivities and the live stream opened by subscribeToMessages, and both feed handleUpdates,
 * which fills or frees slots and starts or stops their timers. The view must set mapVisibleRegion
 * before loadMap runs, and onMapZoomed compares against the currentZoomLevel the view sets. Most
 * actions first check hasAuth, so after logout or a failed token fetch they do nothing.
 */
package ru.altavan.app.ui.main.map

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.os.Handler
import com.amplitude.api.Amplitude
import com.amplitude.api.Identify
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.VisibleRegion
import com.google.firebase.iid.FirebaseInstanceId
import com.google.maps.android.PolyUtil
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.exceptions.CompositeException
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Consumer
import io.reactivex.rxkotlin.zipWith
import io.reactivex.schedulers.Schedulers
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.Date
import java.util.Locale
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import javax.net.ssl.SSLException
import kotlin.math.roundToInt
import moxy.InjectViewState
import ru.altavan.app.AmplitudeLogger
import ru.altavan.app.App
import ru.altavan.app.Logger
import ru.altavan.app.R
import ru.altavan.app.addSchedulers
import ru.altavan.app.data.api.exception.NeedUpgradeDepositException
import ru.altavan.app.data.api.model.AbsoluteDateTime
import ru.altavan.app.data.api.model.ActivitiesResponse
import ru.altavan.app.data.api.model.ActivityData
import ru.altavan.app.data.api.model.ActivityEvent
import ru.altavan.app.data.api.model.ActivityResponse
import ru.altavan.app.data.api.model.ActivityStatus
import ru.altavan.app.data.api.model.BonusesProfileResponse
import ru.altavan.app.data.api.model.CardsResponse
import ru.altavan.app.data.api.model.DirectionsResult
import ru.altavan.app.data.api.model.LockDriver
import ru.altavan.app.data.api.model.MapCoordinates
import ru.altavan.app.data.api.model.PaymentZone
import ru.altavan.app.data.api.model.ProfileResponse
import ru.altavan.app.data.api.model.RatesResponse
import ru.altavan.app.data.api.model.ShowMethod
import ru.altavan.app.data.api.model.SocketChargeResponse
import ru.altavan.app.data.api.model.SocketStatisticResponse
import ru.altavan.app.data.api.model.SocketVehicleLocationResponse
import ru.altavan.app.data.api.model.SocketWithdrawnResponse
import ru.altavan.app.data.api.model.UserZoneStatusWarningModel
import ru.altavan.app.data.api.model.Vehicle
import ru.altavan.app.data.api.model.VehicleFinishPhoto
import ru.altavan.app.data.api.model.VehicleModel
import ru.altavan.app.data.api.model.VehiclePhotoType
import ru.altavan.app.data.api.model.VehicleResponse
import ru.altavan.app.data.api.model.VerificationStatus
import ru.altavan.app.data.api.model.Zone
import ru.altavan.app.data.api.model.ZoneUsesEntriesResponse
import ru.altavan.app.data.repository.AnalyticService
import ru.altavan.app.data.repository.AnalyticServiceProvider
import ru.altavan.app.data.repository.ConfigRepository
import ru.altavan.app.data.repository.ConfigRepositoryProvider
import ru.altavan.app.data.repository.DriverLockRepositoryProvider
import ru.altavan.app.data.repository.FeaturesRepository
import ru.altavan.app.data.repository.LocationRepositoryProvider
import ru.altavan.app.data.repository.MapScaleSettings
import ru.altavan.app.data.repository.NewsRepositoryProvider
import ru.altavan.app.data.repository.OfoLockRepositoryProvider2
import ru.altavan.app.data.repository.OrderingRepositoryProvider
import ru.altavan.app.data.repository.PaymentRepository
import ru.altavan.app.data.repository.PaymentRepositoryProvider
import ru.altavan.app.data.repository.ProfileRepositoryProvider
import ru.altavan.app.data.repository.ScooterOrderingRepositoryProvider
import ru.altavan.app.data.repository.ZoneRepositoryProvider
import ru.altavan.app.data.storage.StorageRepositoryImpl
import ru.altavan.app.data.storage.StorageRepositoryProvider
import ru.altavan.app.data.storage.StorageSplashRepositoryHawkImpl
import ru.altavan.app.data.token.TokenManagerProvider
import ru.altavan.app.domain.ScooterUsageInstructionInteractor
import ru.altavan.app.logToCrashlytics
import ru.altavan.app.ui.base.BasePresenter
import ru.altavan.app.ui.main.insurance.InsuranceInfo
import ru.altavan.app.utils.PermissionUtils
import ru.altavan.app.utils.getDistance
import ru.altavan.app.utils.getDistance

/**
 * Request code that onMapReady passes to checkLocationPermission. The view hands it back to
 * onLocationPermissionResult or onLocationPermissionRequestResult, and the same code goes to
 * requestLocationPermission when permission is missing.
 */
const val SHOW_LOCATION_REQUEST = 123

/**
 * Milliseconds to wait before subscribeToMessages tries again while hasNetworkConnection is false.
 * subscribeToMessages reads it with TimeUnit.MILLISECONDS, so 5000 means a retry every 5 seconds.
 */
const val reconnectDelay = 5000L

@InjectViewState
class MapPresenter(
        analyticService: AnalyticService,
        val configRepository: ConfigRepository
) : BasePresenter<MapView>(analyticService) {

    /*********************** properties, which are keeping activities data ***************/

    private var currentActivities = arrayOfNulls<ActivityData?>(5)

    /**
     * Activity shown on the inspection screen. startInspectionModeTimer sets it and its completion
     * clears it. openLockBike and onShowLastVehiclePhotosClick do nothing while it is null.
     */
    var inspectedActivity: ActivityData? = null

    /**
     * Last activity handleUpdates saw in ORDERED state. startInspectionMode reads it together with
     * originIndex, elapsedTime and bikeIndex, which are written in the same branch, so the four
     * always describe the same ride update.
     */
    private var data: ActivityData? = null

    /**
     * The single inspection countdown shared by all slots. startInspectionModeTimer starts a new
     * one only when this is null or disposed; a call while one runs replaces inspectedActivity but
     * keeps the running countdown. hideInspectionScreen and onDestroy dispose it.
     */
    private var inspectionTimer: Disposable? = null

    /**
     * Seconds from order start to now, computed from the device clock when an ORDERED update
     * arrives. A start at 1,000,000 ms and now at 1,150,000 ms gives 150. startInspectionMode
     * passes it to startOrderTimer as the starting ride time.
     */
    private var elapsedTime: Long = 0L
        private set

    /**
     * Holds either the live message subscription or, while offline, the pending retry timer.
     * subscribeToMessages, onMoveToBackground and onDestroy dispose and null it, so at most one of
     * the two exists at a time.
     */
    private var updatesDisposable: Disposable? = null

    /*********************** service properties *****************************************/

    private var currentCoordinate: LatLng? = null

    /**
     * Loaded on first access only, by onShowNearestParkingClick. blockingGet makes that call wait
     * on the calling thread until the zones arrive, and the list is then reused for the life of
     * the presenter. If the load throws, the exception reaches the caller and the lazy value stays
     * uninitialised, so the next access tries again.
     */
    private val endZonesCache: List<Zone> by lazy {
        ZoneRepositoryProvider.getInstance()
                .suspendableGetZones()
                .blockingGet()
    }

    /**
     * Collects the subscriptions of loadMap, getActivities and drawZones so onDestroy can cancel
     * them together. After dispose, a CompositeDisposable disposes anything added to it at once,
     * so late additions do not keep running.
     */
    val disposables = CompositeDisposable()

    /**
     * Vehicle the user tapped on the map, or null when nothing is selected. Booking, QR scanning,
     * directions, highlighting and the damage report all read it. onMapClick and loadDataZone
     * clear it, and onVehicleClick moves the highlight from the old value to the new one.
     */
    private var currentlySelectedVehicle: Vehicle? = null

    /**
     * Slot of the ride last seen in ORDERED state; startInspectionMode starts that slot's ride
     * clock.
     */
    private var bikeIndex = 0

    /**
     * Zone chosen in onGoToZoneClick, stored only after the resume request succeeds.
     * startOpenedLockTimer focuses it through loadDataZone once the ride's inspection time is
     * over.
     */
    private var bonusZoneToGo: Zone? = null

    /**
     * Set by onPause. The next onLocation call moves the camera back to the user at lastZoom and
     * clears it, so the recentre happens once per pause.
     */
    var isNeedUserLocation: Boolean = false

    /**
     * resume refreshes the unread-news indicator only while this is true.
     */
    var isNavDrawerInit: Boolean = false

    /**
     * Newest ActivitiesResponse, from REST or the socket. drawZones replays it through
     * handleUpdates once after the first zone load, so the end-zone checks run again with the
     * freshly loaded endZoneList.
     */
    private var lastSentActivityResponse: ActivitiesResponse? = null

    /**
     * True after a vehicle tap or loadDataZone has moved the camera. The next onMapClick returns
     * the camera to lastTargetLatitude, lastTargetLongitude and lastZoom, then clears it.
     */
    private var vehicleWasClicked: Boolean = false

    /*********************** map-related properties ************************************/

    private var lastLatitude = -1.0

    /**
     * lastLatitude and lastLongitude start at -1.0, which onLocation treats as no fix yet: while
     * both equal -1.0, the first fix also centres the camera at zoom 18. Bookings, directions,
     * beeps and resumes send whatever these hold when they are called.
     */
    private var lastLongitude = -1.0

    /**
     * Camera target recorded by setTargetCoordinates; onMapClick returns the camera here after a
     * vehicle or zone focus. It stays -1.0 until set.
     */
    private var lastTargetLatitude = -1.0

    private var lastTargetLongitude = -1.0

    /**
     * Zoom last reported through setLastZoom. onLocation rounds it for moveZoomCamera, so 16.6
     * becomes 17, while onMapClick passes it unrounded to locationReturn.
     */
    private var lastZoom = 16f

    /**
     * Read once when the presenter is built. It turns a zoom level into the vehicle marker state,
     * and into the on or off answers for use-zone markers, end-zone polygons and end-zone markers
     * that onMapZoomed compares.
     */
    private val mapZoomSettings: MapScaleSettings = ConfigRepositoryProvider.instance.getMapScaleSettings()

    /**
     * Must be assigned by the view before loadMap runs. loadMap reads its bounds for the query
     * centre and radius, and reading it unassigned throws UninitializedPropertyAccessException.
     */
    lateinit var mapVisibleRegion: VisibleRegion

    /*********************** timers & limits *************************************************/

    private var bookingTimer = arrayOfNulls<Disposable?>(5) // таймер для бронирования

    /**
     * One minute-based countdown per slot. Unlike the other timer arrays, stopAllTimers leaves it
     * alone. Only a new startLowBatteryHolidayTimer for the same slot, or
     * stopLowBatteryHolidayTimers in onDestroy, disposes it.
     */
    private var lowBatteryHolidayTimer = arrayOfNulls<Disposable?>(5) // таймер для акции на каникулах

    /**
     * One entry per slot; stopAllTimers and the OPENING branch of handleUpdates dispose and null
     * it.
     */
    private var waitingTimer = arrayOfNulls<Disposable?>(5) // таймер ожидания самоката

    /**
     * One ride clock per slot. handleUpdates runs stopAllTimers for every status except OPENING,
     * so an ORDERED or WAITING update disposes the clock and its branch starts a new one from the
     * server's start time. During OPENING the clock keeps running.
     */
    private var orderTimer = arrayOfNulls<Disposable?>(5) // таймер поездки

    /**
     * Copied from every ActivitiesResponse and shown in the booking confirmation together with
     * bookingsLeft.
     */
    private var allowableBookingCountPerDay: Int = 0 // разрешенное ограничение на бронирования

    /**
     * Copied from every ActivitiesResponse; the booking and cancel confirmations both display it.
     * It is 0 until the first response arrives.
     */
    private var bookingsLeft: Int = 0 // количество доступных бронирований после проверки

    /**
     * Sent as the token argument of sendStatus; starts at 0.
     */
    private var mBluetoothToken: Int = 0

    /*********************** status properties **************************************************/

    var hasAuth = true //имеется ли авторизация у пользователя

    /**
     * Set from outside. While it is false, subscribeToMessages polls it every reconnectDelay, and
     * the zone subscribe and unsubscribe helpers send nothing.
     */
    var hasNetworkConnection = true

    /**
     * Set by onReportBikeProblemClick, and reset to false whenever a slot's activity reaches NA.
     */
    private var problemReportedInThisSession = false //была ли отправлена проблема в текущей сессии

    /**
     * Set from outside, and -1 until then. onMapZoomed compares its new value against this one but
     * does not store it, so the caller must update this for layer change detection to work.
     * Highlights and loadMap also read it for the marker state.
     */
    var currentZoomLevel = -1f

    /**
     * One flag per slot. It becomes true once an ORDERED update without LockOpened shows the ride
     * interface, and false once a confirmed WAITING update does. It stays null for slots that
     * never reached either.
     */
    private var isOrdering = arrayOfNulls<Boolean?>(5) //происходит ли процесс заказа

    /**
     * Only onLocation reads this, for slot 0; every slot starts as NA.
     */
    private var status = Array(5) { ActivityStatus.NA } //статус текущего заказа

    /**
     * Trip count from the last successful getProfileInfo.
     */
    private var countTrips = 0

    /**
     * True until drawZones has replayed lastSentActivityResponse once; it is also passed to
     * putZones with each zone load.
     */
    private var firstStart = true

    /**
     * Shown by onToolbarClick; starts as a default-constructed model.
     */
    private var currentUserZoneStatus = UserZoneStatusWarningModel()

    /**
     * Vehicle types chosen in the filter, read from storage at construction. An empty set means no
     * filter, which is how showNews and onFilterChanged decide the filter button state.
     */
    private var filteredVehicleTypes: Set<VehicleModel.Type> = StorageRepositoryImpl.getFilteredVehicleTypes()

    /**
     * Set by onParkingFilterClick. While true, onMapZoomed redraws only on forced updates and
     * skips the zone layers entirely.
     */
    private var isParkingFilterEnabled = false

    /**
     * Slot of the ride last seen in ORDERED state; startInspectionMode shows the ride interface
     * and statistics for this slot.
     */
    private var originIndex = 0

    /**
     * Ids of use zones whose end zones drawZones has already requested. Ids are added before the
     * request and never removed, so each use zone is loaded at most once per presenter, even if
     * its load fails.
     */
    private var zonesDrawed = arrayListOf<String>()

    /**
     * End zones accumulated from every drawZones load; isRentTransportInsideAnyEndZone scans all
     * of them.
     */
    private var endZoneList = arrayListOf<Zone>()

    /** The ride that just ended in its free time, for the damage report its end offers. */
    private var endedActivityToReport: ActivityData? = null

    /**********************  exposed methods ************************************************/

    fun onMoveToForeground() {
        // getActivities rebuilds the slots from the REST list, and subscribeToMessages reopens the
        // live stream that onMoveToBackground closed. Both results go through handleUpdates.
        getActivities()
        subscribeToMessages()
    }

    /**
     * Disposing the subscription stops handleUpdates from receiving stream messages while in
     * background. Nulling it lets onDestroy and subscribeToMessages skip it.
     */
    fun onMoveToBackground() {
        updatesDisposable?.dispose()
        updatesDisposable = null
        OrderingRepositoryProvider.instance.closeSocket()
    }

    /**
     * Asks the view for the current coordinate once, when the first view attaches.
     */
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

    /**
     * Runs only for authorised users. On success the user token, the location and the locale go to
     * ShowNewsConsumer. On failure the auth interface is shown and hasAuth becomes false, which
     * silences most of the presenter. The filter button is set at once, before the token arrives.
     */
    fun showNews(location: Location, sysLocale: Locale) {
        if (hasAuth) {
            val profileDisposable = TokenManagerProvider.getInstance().getUserToken()
                    .addSchedulers()
                    .subscribe(ShowNewsConsumer(this, location, sysLocale), {
                        viewState.showAuthInterface()
                        hasAuth = false
                    })
            profileDisposable.track()
            viewState.setupVehicleTypeFilterButton(filteredVehicleTypes.isNotEmpty())
        }
    }

    /**
     * Approved and NotApproved both count as finished registration. Any status not listed, such as
     * New or null, maps to WaitingForRegistration.
     */
    fun determineUserRegistrationState(profile: ProfileResponse): MapView.FullRegistrationState {
        return when (profile.verificationStatus) {
            VerificationStatus.Approved,
            VerificationStatus.NotApproved -> MapView.FullRegistrationState.RegistrationFinished
            VerificationStatus.InProcess -> MapView.FullRegistrationState.VerificationInProcess
            VerificationStatus.DataWaiting -> MapView.FullRegistrationState.WaitingForDocuments
            else -> MapView.FullRegistrationState.WaitingForRegistration
        }
    }

    /**
     * Empties all five slots and hides each slot's panel. From now on handleUpdates drops every
     * update because hasAuth is false.
     */
    fun onLogout() {
        hasAuth = false
        currentActivities.fill(null)
        viewState.hideVehiclePanel(0)
        viewState.hideVehiclePanel(1)
        viewState.hideVehiclePanel(2)
        viewState.hideVehiclePanel(3)
        viewState.hideVehiclePanel(4)
    }

    /**
     * The view answers through onLocationPermissionResult with the same request code.
     */
    fun onMapReady() { // карта загрузилась
        viewState.checkLocationPermission(SHOW_LOCATION_REQUEST)
    }

    /**
     * Uses the last location fix, not the camera target, at a fixed zoom of 18.
     */
    fun onLocationClick() {
        viewState.moveZoomCamera(lastLatitude, lastLongitude, 18)
    }

    fun onLoginClick() {
        viewState.showEnterPhoneScreen()
    }

    /**
     * Sends the user's properties to Amplitude. The country comes from the stored phone number's
     * prefix: "380…" gives "UA", "7…" gives "RU", "357…" gives "CY", and anything else gives
     * "NONE". GPS and Bluetooth report whether the matching permission is granted. Payment is "on"
     * only when stored bank cards exist, and Notifications is always "off". Nullable values pass
     * through toString, so a missing one is sent as the text "null". The user id is the stored
     * profile's id.
     */
    fun userProperties(context: Context) {
        val numberAmplitude: String = StorageRepositoryImpl.getPhoneNumber()
        val countryAmplitude: String = when {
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
        Amplitude.getInstance().setUserId(profile?.id)
    }

    /**
     * Loads the bonuses profile with a loading indicator for the whole request; doFinally hides it
     * on success and on error alike. The result goes to MapPresenterOnRentClickConsumer and errors
     * go to handleError.
     */
    fun onRentClick() {
        val rentDisposable = PaymentRepositoryProvider.instance.getProfile()
                .addSchedulers()
                .doOnSubscribe {
                    viewState.showLoading()
                }
                .doFinally {
                    viewState.hideLoading()
                }
                .subscribe(MapPresenterOnRentClickConsumer(this), this::handleError)
        rentDisposable.track()
    }

    /**
     * Runs only after handleUserPaymentStatus passes. With no selected vehicle, the QR screen
     * opens straight away. If the selected vehicle's order rule needs verification, a user whose
     * stored profile is New or NotApproved gets the full-registration alert instead. This branch
     * expects a stored profile to exist.
     */
    fun scanVehicle() = handleUserPaymentStatus {
        if (currentlySelectedVehicle == null) {
            viewState.showOpenWithQRCodeScreen(
                    latitude = lastLatitude,
                    longitude = lastLongitude,
                    selectedVehicle = currentlySelectedVehicle)
        } else {
            if (currentlySelectedVehicle!!.model.orderRule?.needVerification == true) { // если заказ запрещен, показываем диалог
                val listStatus = arrayOf(VerificationStatus.New, VerificationStatus.NotApproved)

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

    /**
     * Logs a scan click. countOwnOrder is the index of the first empty slot among the first three,
     * or 3 if all three are filled: slots 0 and 1 filled and slot 2 empty gives 2.
     */
    fun orderingVehicleLog() {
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
        AmplitudeLogger.clickScanLog(countOrderCollect, countOwnOrder, "map")
    }









    /**
     * Without auth it does nothing, and successAction is never called. Otherwise the solvency
     * status and the bonuses profile are fetched together, with zipWith waiting for both and a
     * loading indicator shown meanwhile. NoCard and NoCardNoDeposit open the attention dialog;
     * every other status runs successAction. A failure of either request goes to handleError and
     * skips the action.
     */
    internal fun handleUserPaymentStatus(successAction: () -> Unit) {
        if (hasAuth) {
            PaymentRepositoryProvider.instance.determineSolvencyStatus()
                    .zipWith(PaymentRepositoryProvider.instance.getProfile())
                    .addSchedulers()
                    .doOnSubscribe { viewState.showLoading() }
                    .doFinally { viewState.hideLoading() }
                    .subscribe({
                        when (it.first) {
                            PaymentRepository.SolvencyStatus.NoCardNoDeposit,
                            PaymentRepository.SolvencyStatus.NoCard -> {
                                viewState.showAttentionDialog(it.first)
                            }
                            else -> {
                                successAction.invoke()
                            }
                        }

                    }, ::handleError)
        }
    }

    /**
     * The same solvency check as handleUserPaymentStatus, with no follow-up action. It warns only
     * when no card is bound and stays silent otherwise.
     */
    fun checkBindingCard() {
        if (hasAuth) {
            PaymentRepositoryProvider.instance.determineSolvencyStatus()
                    .addSchedulers()
                    .doOnSubscribe { viewState.showLoading() }
                    .doFinally { viewState.hideLoading() }
                    .subscribe({
                        when (it) {
                            PaymentRepository.SolvencyStatus.NoCardNoDeposit,
                            PaymentRepository.SolvencyStatus.NoCard -> {
                                viewState.showAttentionDialog(it)
                            }
                            else -> Unit
                        }
                    }, ::handleError)
        }
    }

    /**
     * Answer to checkLocationPermission. If granted, location display and updates start; if not,
     * requestLocationPermission asks the user with the same code.
     */
    fun onLocationPermissionResult(requestCode: Int, hasPermission: Boolean) {
        if (hasPermission) {
            onPermissionGranted(requestCode)
        } else {
            viewState.requestLocationPermission(requestCode)
        }
    }

    /**
     * Answer to the user's permission prompt. On grant it also asks the view for the current
     * coordinate; on denial nothing happens.
     */
    fun onLocationPermissionRequestResult(requestCode: Int, hasPermission: Boolean) {
        if (hasPermission) {
            onPermissionGranted(requestCode)
            viewState.getMyCoordinate()
        }
    }

    /**
     * Null locations are ignored. Each fix updates lastLatitude and lastLongitude and caches them
     * in the location repository.
     */
    fun onLocation(location: Location?) {
        location?.let {
            // First location fix: center the camera on the user
            if (lastLatitude == -1.0 && lastLongitude == -1.0) {
                viewState.setCamera(it.latitude, it.longitude, 18)
                lastLatitude = it.latitude
                lastLongitude = it.longitude
            }

            // Runs for every fix, including the first, so later bookings and directions start from
            // the newest position.
            lastLatitude = it.latitude
            lastLongitude = it.longitude

            LocationRepositoryProvider.instance.cacheLastLocation(MapCoordinates(lastLatitude, lastLongitude))

            // True only when status[0] is WAITING and slot 0's status is neither NA nor BOOKING.
            // An empty slot 0 has a null status, which passes both inequality checks, so then
            // status[0] alone decides.
            val activityStatus = if (currentActivities[0]?.status != ActivityStatus.NA && currentActivities[0]?.status != ActivityStatus.BOOKING) {
                status[0] == ActivityStatus.WAITING
            } else false

            // Set by onPause, so the camera recentres once after the app returns, at the rounded
            // last zoom.
            if (isNeedUserLocation) {
                viewState.moveZoomCamera(lastLatitude, lastLongitude, lastZoom.roundToInt())
                isNeedUserLocation = false
            }
        }
    }

    fun onToolbarClick() {
        viewState.showCurrentZoneWarningDialog(currentUserZoneStatus)
    }

    /**
     * Selects a tapped vehicle. It returns early without auth, when three or more slots are
     * WAITING, or when the vehicle already sits in a WAITING, OPENING or ORDERED slot. For
     * vehicles that need verification, NotApproved users stop at the failed-verification dialog,
     * while New users see the registration alert and the selection still goes on. Then the
     * highlight moves, the panel opens, slot 0's route and the zone info are cleared, and the
     * vehicle info loads.
     */
    fun onVehicleClick(vehicle: Vehicle) {
        Logger.writeCommonDebugLog("javaClass", "vehicleStatus=${vehicle.vehicleInfo.status}")

        if (!hasAuth) return
        if (currentActivities.filterNotNull().filter { it.status == ActivityStatus.WAITING }.count() >= 3) return
        if (currentActivities.filter { it?.status in listOf(ActivityStatus.WAITING, ActivityStatus.OPENING, ActivityStatus.ORDERED) }.any { it?.vehicle?.vehicleInfo?.identifier == vehicle.vehicleInfo.identifier }) return

        if (vehicle.model.orderRule?.needVerification == true) {
            when (StorageSplashRepositoryHawkImpl.getProfile()?.verificationStatus) {
                VerificationStatus.New -> {
                    viewState.showNeedFullRegistrationAlert()
                }
                VerificationStatus.NotApproved -> {
                    viewState.showVerificationFailedDialog()
                    return
                }
                else -> {}
            }
        }

        currentlySelectedVehicle?.let {
            // The previous marker is redrawn with the marker state for the current zoom before the
            // new one is highlighted.
            viewState.removeVehicleHighlight(mapZoomSettings.vehicleMarkersState(currentZoomLevel), it)
        }
        currentlySelectedVehicle = vehicle

        Logger.writeCommonDebugLog("selectedVehicle", "selectedVehicle=${currentlySelectedVehicle?.vehicleInfo?.identifier}")

        vehicleWasClicked = true

        viewState.highlightVehicle(vehicle)
        // A vehicle already in a slot passes its status and slot: a vehicle booked in slot 2 gives
        // BOOKING and 2. A free vehicle gives NA and -1.
        viewState.showChosenVehicleInterface(
                currentActivities.filterNotNull().firstOrNull { it.vehicle.vehicleInfo.identifier == vehicle.vehicleInfo.identifier }?.status
                        ?: ActivityStatus.NA, currentActivities.indexOfFirst { it?.vehicle?.vehicleInfo?.identifier == vehicle.vehicleInfo.identifier })

        viewState.clearVehicleDirections(0)
        viewState.hideZoneInfo()

        loadVehicleSelectedInfo()
    }

    /**
     * Clears every slot's route and reloads vehicles around the last map coordinate, when one
     * exists. When authorised, it also refreshes the profile, the activities, the live stream and
     * the unread-news indicator. refreshFinish is sent from loadMap's success.
     */
    fun onRefreshClick() {
        viewState.clearVehicleDirections(0)
        viewState.clearVehicleDirections(1)
        viewState.clearVehicleDirections(2)
        viewState.clearVehicleDirections(3)
        viewState.clearVehicleDirections(4)
        currentCoordinate?.let {
            loadMap(it, refresh = true)
        }
        if (hasAuth) {

            getProfileInfo()

            getActivities()

            subscribeToMessages()

            if (FeaturesRepository.isNewsFeatureEnabled()) {
                viewState.showUnreadNewsIndicator(NewsRepositoryProvider.instance.hasUnreadNews())
            }
        }
    }

    /**
     * Without auth, only the selection is dropped. Otherwise the main interface returns when a
     * vehicle was selected, the camera goes back if a vehicle tap or zone focus had moved it, and
     * every slot route and the search route are cleared.
     */
    fun onMapClick() {
        if (!hasAuth) {
            currentlySelectedVehicle = null

            return
        }

        currentlySelectedVehicle?.let {
            viewState.showMainInterface(isHasMaxRents())
            viewState.removeVehicleHighlight(mapZoomSettings.vehicleMarkersState(currentZoomLevel), it)
        }

        if (vehicleWasClicked) {
            viewState.locationReturn(lastTargetLatitude, lastTargetLongitude, lastZoom)

            vehicleWasClicked = false
        }

        viewState.clearVehicleDirections(0)
        viewState.clearVehicleDirections(1)
        viewState.clearVehicleDirections(2)
        viewState.clearVehicleDirections(3)
        viewState.clearVehicleDirections(4)
        viewState.clearSearchDirection()

        currentlySelectedVehicle = null
    }

    /**
     * Counts filled slots that are not in BOOKING and compares the count with maxRateLimit from
     * the stored bonuses profile, which must exist. Two ORDERED and one BOOKING with a limit of 2
     * gives true; with a limit of 3 it gives false.
     */
    private fun isHasMaxRents() = currentActivities.filterNotNull().filter { it.status != ActivityStatus.BOOKING }.count() == StorageRepositoryImpl.getProfileBonuses()!!.maxRateLimit

    /**
     * The analytics event is logged before the payment check, so it is sent even when the check
     * blocks the booking.
     */
    fun onBookClick() {

        AnalyticServiceProvider.instance.logEvent(AnalyticService.Event.BookFromVehiclePanel)

        handleUserPaymentStatus {
            val currentVehicle = currentlySelectedVehicle
            if (currentVehicle != null) {

                // Same verification gate as scanVehicle. A missing stored profile gives null here,
                // which is not in the list, so the booking continues.
                if (currentVehicle.model.orderRule?.needVerification == true) {
                    if (StorageSplashRepositoryHawkImpl.getProfile()?.verificationStatus in listOf(VerificationStatus.New, VerificationStatus.NotApproved)) {
                        viewState.showNeedFullRegistrationAlert()
                        return@handleUserPaymentStatus
                    }
                }

                // A model without a type is confirmed as FreeFloat.
                viewState.showBookingConfirmation(currentVehicle.model.type
                        ?: VehicleModel.Type.FreeFloat, bookingsLeft, allowableBookingCountPerDay)
            }
        }
    }

    /**
     * Substrings that onBookingConfirmed searches for in booking error messages.
     */
    companion object {
        private const val DEBT_ALERT_MESSAGE = "DebtFound"
        private const val DEPOSIT_NOT_ENOUGH_MESSAGE = "DepositNotEnough"
    }



    /**
     * Books the selected vehicle at the last fix, through the bike or scooter repository depending
     * on model type; other types do nothing. This method fills no slot, because slots are filled
     * only in handleUpdates. A successful booking shows the every-booking news.
     */
    fun onBookingConfirmed() {
        currentlySelectedVehicle?.let {
            // doOnError runs this before handleError, so a failed booking can get both a specific
            // dialog and the general error handling.
            val error: (Throwable) -> Unit = { throwable ->
                viewState.hideLoading()
                // addSchedulers wraps the server's error, with its breadcrumb, in a CompositeException.
                val message = (throwable as? CompositeException)?.exceptions?.joinToString { it.message.orEmpty() } ?: throwable.message!!

                when {
                    // The deposit check runs first, so a message containing both substrings shows
                    // only the deposit dialog.
                    message.contains(DEPOSIT_NOT_ENOUGH_MESSAGE) ->
                        viewState.showDepositNotEnoughDialog()

                    message.contains(DEBT_ALERT_MESSAGE) ->
                        viewState.showDebtDialog()
                }
            }

            when (it.model.type) {
                VehicleModel.Type.FreeFloat ->
                    OrderingRepositoryProvider.instance.bookBike(it.vehicleInfo.identifier, lastLatitude, lastLongitude)
                            .addSchedulers()
                            .doOnError(error)
                            .subscribe({
                                showEveryBookNews()
                            }, this::handleError)

                VehicleModel.Type.Scooter ->
                    ScooterOrderingRepositoryProvider.getInstance().book(it.vehicleInfo.identifier, MapCoordinates(lastLatitude, lastLongitude))
                            .addSchedulers()
                            .doOnError(error)
                            .subscribe({
                                showEveryBookNews()
                            }, this::handleError)
                else -> {}
            }
        }
    }

    /**
     * Shows, in list order, each important news item whose show method is Everybook. It is called
     * after every successful booking.
     */
    private fun showEveryBookNews() {
        NewsRepositoryProvider.instance.getImportantNews()
                .filter { it.showMethod == ShowMethod.Everybook }
                .forEach {
                    viewState.showImportantNews(it)
                }
    }

    fun onCancelBookClick(vehicleIndex: Int) {
        viewState.showBookingCancelConfirmation(bookingsLeft, vehicleIndex)
    }

    /**
     * Cancels the booking in the given slot. Indices outside 0..4 and empty slots do nothing. The
     * slot is freed, its route cleared and its highlight removed only after the server confirms;
     * on error the slot stays as it was.
     */
    fun onBookingCancelConfirmed(bikeIndex: Int) {
        val cancelledVehicle = if (bikeIndex in 0..4) currentActivities[bikeIndex]?.vehicle else null
        cancelledVehicle?.let { vehicle ->
            val action: () -> Unit = {
                viewState.removeVehicleHighlight(mapZoomSettings.vehicleMarkersState(currentZoomLevel), vehicle)
                viewState.hideSelectedVehiclePanel()
                when (bikeIndex) {
                    0 -> {
                        viewState.clearVehicleDirections(0)
                        currentActivities[0] = null
                    }
                    1 -> {
                        viewState.clearVehicleDirections(1)
                        currentActivities[1] = null
                    }
                    2 -> {
                        viewState.clearVehicleDirections(2)
                        currentActivities[2] = null
                    }
                    3 -> {
                        viewState.clearVehicleDirections(3)
                        currentActivities[3] = null
                    }
                    4 -> {
                        viewState.clearVehicleDirections(4)
                        currentActivities[4] = null
                    }
                }
            }

            when (vehicle.model.type) {
                VehicleModel.Type.FreeFloat ->
                    OrderingRepositoryProvider.instance.cancelBook(vehicle.vehicleInfo.identifier)
                            .addSchedulers()
                            .subscribe(action, this::handleError)

                VehicleModel.Type.Scooter ->
                    ScooterOrderingRepositoryProvider.getInstance().cancelBook(vehicle.vehicleInfo.identifier)
                            .addSchedulers()
                            .subscribe(action, this::handleError)
                else -> {}
            }
        }
    }

    /**
     * Stops the three per-slot timers for every slot, then the low-battery timers, the live
     * stream, the inspection countdown and the collected subscriptions, and only then lets the
     * base class tear down.
     */
    override fun onDestroy() {
        for (i in bookingTimer.indices) {
            stopAllTimers(i)
        }

        stopLowBatteryHolidayTimers()
        updatesDisposable?.dispose()
        updatesDisposable = null
        inspectionTimer?.dispose()
        disposables.dispose()

        super.onDestroy()
    }

    private fun stopLowBatteryHolidayTimers() {
        lowBatteryHolidayTimer.forEach {
            it?.dispose()
        }
    }

    /**
     * Confirms waiting through the bike repository, whatever the vehicle type, with a loading
     * indicator meanwhile. The success callback does nothing.
     */
    fun onWaitOrderClick(vehicle: Vehicle) {
        OrderingRepositoryProvider.instance.confirmWaiting(vehicle.vehicleInfo.identifier)
                .addSchedulers()
                .doOnSubscribe { viewState.showLoading() }
                .doFinally { viewState.hideLoading() }
                .subscribe({}, this::handleError)
    }

    /**
     * Resumes the ride in the given slot through the repository that matches the vehicle type; an
     * empty slot does nothing. The success callback is empty.
     */
    fun onResumeActivityClick(bikeIndex: Int) {
        val vehicle = currentActivities[bikeIndex]?.vehicle
        vehicle?.let {
            when (it.model.type) {
                VehicleModel.Type.FreeFloat ->
                    OrderingRepositoryProvider.instance.resumeActivity(it.vehicleInfo.identifier, lastLatitude, lastLongitude)
                            .addSchedulers()
                            .doOnSubscribe { viewState.showLoading() }
                            .doFinally { viewState.hideLoading() }
                            .subscribe({}, this::handleError)
                VehicleModel.Type.Scooter ->
                    ScooterOrderingRepositoryProvider.getInstance().continueOrder(it.vehicleInfo.identifier, MapCoordinates(lastLatitude, lastLongitude))
                            .addSchedulers()
                            .doOnSubscribe { viewState.showLoading() }
                            .doFinally { viewState.hideLoading() }
                            .subscribe({}, this::handleError)
                else -> {}
            }
        }
    }

    /**
     * Always uses the bike repository's resumeActivity, whatever the vehicle type. The zone is
     * remembered only on success, for startOpenedLockTimer to focus later.
     */
    fun onGoToZoneClick(bikeNumber: String, zone: Zone?) {
        OrderingRepositoryProvider.instance.resumeActivity(bikeNumber, lastLatitude, lastLongitude)
                .addSchedulers()
                .doOnSubscribe { viewState.showLoading() }
                .doFinally { viewState.hideLoading() }
                .subscribe({
                    bonusZoneToGo = zone
                }, this::handleError)
    }


    /** Start beep for selected activity  */
    fun onBeepClick(bikeIndex: Int) {
        // The beep request sends the vehicle's own last reported position, not the user's.
        currentActivities[bikeIndex]?.let {
            OrderingRepositoryProvider.instance.beep(it.vehicle.vehicleInfo.identifier,
                    it.vehicle.vehicleInfo.location.latitude,
                    it.vehicle.vehicleInfo.location.longitude)
                    .addSchedulers()
                    .subscribe({}, {
                        handleError(it)
                    })
        }
    }

    private fun onPermissionGranted(requestCode: Int) {
        viewState.showCurrentLocationOnMap()
        viewState.requestLocationUpdates()
    }

    /**
     * Reloads free vehicles for the visible area. The query centre is the centre of the visible
     * bounds and the radius is its distance to the far-left corner, so the whole screen is
     * covered. zipWith waits for both bikes and scooters; if either request fails, nothing is
     * redrawn and the error goes to handleError. On success the old markers are removed and new
     * ones drawn, the zone layers are forced to update, and slot 0's route is cleared when slot 0
     * is empty. The refresh indicator is finished when refresh is true.
     */
    fun loadMap(coordinate: LatLng, refresh: Boolean) {
        // Stored so onRefreshClick and handleUpdates can repeat the load for the same spot.
        this.currentCoordinate = coordinate
        val vehicles = ArrayList<Vehicle>()
        val center = mapVisibleRegion.latLngBounds.center
        val currentDistance = getDistance(mapVisibleRegion.latLngBounds.center, mapVisibleRegion.farLeft)
        disposables.add(
                OrderingRepositoryProvider.instance
                        .getFreeBicyclesV4(center.latitude,
                                center.longitude,
                                currentDistance)
                        .zipWith(ScooterOrderingRepositoryProvider.getInstance()
                                .getFreeScootersV4(center.latitude, center.longitude, currentDistance))
                        .map {
                            // Merge free bicycles and free scooters into one list
                            vehicles.addAll(it.first)
                            vehicles.addAll(it.second)
                            vehicles
                        }
                        .addSchedulers()
                        .subscribe({
                            viewState.removeVehicleMarkers()
                            viewState.showVehiclesOnMap(it,
                                    currentActivities.mapNotNull { it?.vehicle }.toTypedArray(),
                                    isParkingFilterEnabled,
                                    mapZoomSettings.vehicleMarkersState(currentZoomLevel))
                            // forceUpdate redraws every zone layer and marker group for the
                            // current zoom, since the markers were just replaced.
                            onMapZoomed(currentZoomLevel, true)
                            if (currentActivities[0] == null) {
                                viewState.clearVehicleDirections(0)
                            }
                            if (refresh) {
                                viewState.refreshFinish()
                            }
                        }, {
                            handleError(it)
                        }))
    }

    /**
     * Sends nothing unless the user is authorised and online; unsubscribeVehicleZone has the same
     * rule.
     */
    private fun subscribeVehicleZone(zone: String) {
        if (hasAuth && hasNetworkConnection) {
            OrderingRepositoryProvider.instance.subscribeFilterVehicle(zone)
        }
    }

    private fun unsubscribeVehicleZone(zone: String) {
        if (hasAuth && hasNetworkConnection) {
            OrderingRepositoryProvider.instance.unsubscribeFilterVehicle(zone)
        }
    }

    /**
     * Replaces the slot's booking countdown. intervalRange emits timeLeft ticks one second apart,
     * starting at once, and each tick shows timeLeft minus the tick number. So 3 shows 3, 2, 1 and
     * then completes without showing 0, and a timeLeft of 0 emits nothing. Slots outside 0..4 are
     * ignored.
     */
    private fun startBookingTimer(timeLeft: Long, bikeIndex: Int) {
        when (bikeIndex) {
            0 -> {
                bookingTimer[0]?.dispose()
                bookingTimer[0] = Observable.intervalRange(0, timeLeft, 0, 1, TimeUnit.SECONDS)
                        .addSchedulers()
                        .map { timeLeft - it }
                        .map { it.toInt() }
                        .subscribe {
                            viewState.updateBookingTimer(it, bikeIndex)
                        }
            }
            1 -> {
                bookingTimer[1]?.dispose()
                bookingTimer[1] = Observable.intervalRange(0, timeLeft, 0, 1, TimeUnit.SECONDS)
                        .addSchedulers()
                        .map { timeLeft - it }
                        .map { it.toInt() }
                        .subscribe {
                            viewState.updateBookingTimer(it, bikeIndex)
                        }
            }
            2 -> {
                bookingTimer[2]?.dispose()
                bookingTimer[2] = Observable.intervalRange(0, timeLeft, 0, 1, TimeUnit.SECONDS)
                        .addSchedulers()
                        .map { timeLeft - it }
                        .map { it.toInt() }
                        .subscribe {
                            viewState.updateBookingTimer(it, bikeIndex)
                        }
            }
            3 -> {
                bookingTimer[3]?.dispose()
                bookingTimer[3] = Observable.intervalRange(0, timeLeft, 0, 1, TimeUnit.SECONDS)
                        .addSchedulers()
                        .map { timeLeft - it }
                        .map { it.toInt() }
                        .subscribe {
                            viewState.updateBookingTimer(it, bikeIndex)
                        }
            }
            4 -> {
                bookingTimer[4]?.dispose()
                bookingTimer[4] =
                        Observable.intervalRange(0, timeLeft, 0, 1, TimeUnit.SECONDS)
                                .addSchedulers()
                                .map { timeLeft - it }
                                .map { it.toInt() }
                                .subscribe {
                                    viewState.updateBookingTimer(it, bikeIndex)
                                }
            }
        }
    }

    /**
     * Replaces the slot's low-battery countdown, which ticks once a minute. A positive value
     * counts down like the booking timer, so 3 shows 3, 2, 1. Zero or a negative value shows 0
     * once and starts no timer. The old timer is disposed in both cases.
     */
    private fun startLowBatteryHolidayTimer(minutesLeft: Long, activityIndex: Int) {
        when (activityIndex) {
            0 -> {
                lowBatteryHolidayTimer[0]?.dispose()
                if (minutesLeft > 0) {
                    lowBatteryHolidayTimer[0] = Observable.intervalRange(0, minutesLeft, 0, 1, TimeUnit.MINUTES)
                            .addSchedulers()
                            .map { minutesLeft - it }
                            .map { it.toInt() }
                            .subscribe {
                                viewState.updateLowBatteryHolidayTimer(it, activityIndex)
                            }
                } else {
                    viewState.updateLowBatteryHolidayTimer(0, activityIndex)
                }
            }
            1 -> {
                lowBatteryHolidayTimer[1]?.dispose()
                if (minutesLeft > 0) {
                    lowBatteryHolidayTimer[1] = Observable.intervalRange(0, minutesLeft, 0, 1, TimeUnit.MINUTES)
                            .addSchedulers()
                            .map { minutesLeft - it }
                            .map { it.toInt() }
                            .subscribe {
                                viewState.updateLowBatteryHolidayTimer(it, activityIndex)
                            }
                } else {
                    viewState.updateLowBatteryHolidayTimer(0, activityIndex)
                }
            }
            2 -> {
                lowBatteryHolidayTimer[2]?.dispose()
                if (minutesLeft > 0) {
                    lowBatteryHolidayTimer[2] = Observable.intervalRange(0, minutesLeft, 0, 1, TimeUnit.MINUTES)
                            .addSchedulers()
                            .map { minutesLeft - it }
                            .map { it.toInt() }
                            .subscribe {
                                viewState.updateLowBatteryHolidayTimer(it, activityIndex)
                            }
                } else {
                    viewState.updateLowBatteryHolidayTimer(0, activityIndex)
                }
            }
            3 -> {
                lowBatteryHolidayTimer[3]?.dispose()
                if (minutesLeft > 0) {
                    lowBatteryHolidayTimer[3] = Observable.intervalRange(0, minutesLeft, 0, 1, TimeUnit.MINUTES)
                            .addSchedulers()
                            .map { minutesLeft - it }
                            .map { it.toInt() }
                            .subscribe {
                                viewState.updateLowBatteryHolidayTimer(it, activityIndex)
                            }
                } else {
                    viewState.updateLowBatteryHolidayTimer(0, activityIndex)
                }
            }
            4 -> {
                lowBatteryHolidayTimer[4]?.dispose()
                if (minutesLeft > 0) {
                    lowBatteryHolidayTimer[4] = Observable.intervalRange(0, minutesLeft, 0, 1, TimeUnit.MINUTES)
                            .addSchedulers()
                            .map { minutesLeft - it }
                            .map { it.toInt() }
                            .subscribe {
                                viewState.updateLowBatteryHolidayTimer(it, activityIndex)
                            }
                } else {
                    viewState.updateLowBatteryHolidayTimer(0, activityIndex)
                }
            }
        }
    }




    /**
     * Shows the inspection screen every second with the seconds left, for example 5, 4, 3, 2, 1
     * for a timeLeft of 5. On completion it clears inspectedActivity and hides the screen.
     * inspectedActivity is replaced even when a countdown is already running.
     */
    @SuppressLint("CheckResult")
    private fun startInspectionModeTimer(waitingTimeout: Long, timeLeft: Long, activity: ActivityData) {
        inspectedActivity = activity
        if (inspectionTimer == null || inspectionTimer!!.isDisposed) {
            inspectionTimer = Observable.intervalRange(0L, timeLeft, 0L, 1L, TimeUnit.SECONDS)
                    .addSchedulers()
                    // Converts the tick number into the seconds remaining
                    .map { (timeLeft - it).toInt() }
                    .doOnComplete {
                        inspectedActivity = null
                        hideInspectionScreen()
                    }
                    .subscribe { secondsLeft ->
                        viewState.showInspectionModeScreen(waitingTimeout, secondsLeft.toLong(), activity)
                    }
        }
    }

    /**
     * Repeats opening the inspected vehicle's lock. For the ConcoxDriver lock it sends a server
     * request with a loading indicator. Otherwise it goes through OfoLockRepositoryProvider2, and
     * only when checkOfoBleController reports a controller for the device. Nothing happens without
     * an inspected activity.
     */
    @SuppressLint("CheckResult")
    fun openLockBike() {
        inspectedActivity?.let {
            if (it.lockDriver == LockDriver.ConcoxDriver) {
                val deviceId = it.vehicle.vehicleInfo.identifier
                OrderingRepositoryProvider.instance.repeatOpening(deviceId)
                        .addSchedulers()
                        .doOnSubscribe { viewState.showLoading() }
                        .doFinally { viewState.hideLoading() }
                        .subscribe({ }, ::handleError)
            } else {
                val deviceId = it.vehicle.vehicleInfo.identifier
                if (OfoLockRepositoryProvider2.instance.checkOfoBleController(deviceId)) {
                    OfoLockRepositoryProvider2.instance.getOfoLockBleController(deviceId)
                            .addSchedulers()
                            .subscribe({ }, ::handleError)
                }
            }
            Unit
        }
    }


    /**
     * Starts the slot's ride clock unless one is already running, in which case the running clock
     * keeps its own base value. It shows elapsedTimeSec at once and then elapsedTimeSec plus tick
     * plus 1 each second, so 150 shows 150, then 151, 152 and so on.
     */
    private fun startOrderTimer(elapsedTimeSec: Long, id: Int) {
        when (id) {
            0 -> {
                if (orderTimer[0] == null || orderTimer[0]!!.isDisposed) {
                    viewState.updateRideTime(elapsedTimeSec, id)
                    orderTimer[0] = Observable.interval(1L, TimeUnit.SECONDS)
                            .addSchedulers()
                            .subscribe {
                                viewState.updateRideTime(it + elapsedTimeSec + 1L, id)
                            }
                } else {
                    return
                }
            }
            1 -> {
                if (orderTimer[1] == null || orderTimer[1]!!.isDisposed) {
                    viewState.updateRideTime(elapsedTimeSec, id)
                    orderTimer[1] = Observable.interval(1L, TimeUnit.SECONDS)
                            .addSchedulers()
                            .subscribe {
                                viewState.updateRideTime(it + elapsedTimeSec + 1L, id)
                            }
                } else {
                    return
                }
            }
            2 -> {
                if (orderTimer[2] == null || orderTimer[2]!!.isDisposed) {
                    viewState.updateRideTime(elapsedTimeSec, id)
                    orderTimer[2] = Observable.interval(1L, TimeUnit.SECONDS)
                            .addSchedulers()
                            .subscribe {
                                viewState.updateRideTime(it + elapsedTimeSec + 1L, id)
                            }
                } else {
                    return
                }
            }
            3 -> {
                if (orderTimer[3] == null || orderTimer[3]!!.isDisposed) {
                    viewState.updateRideTime(elapsedTimeSec, id)
                    orderTimer[3] = Observable.interval(1L, TimeUnit.SECONDS)
                            .addSchedulers()
                            .subscribe {
                                viewState.updateRideTime(it + elapsedTimeSec + 1L, id)
                            }
                } else {
                    return
                }
            }
            4 -> {
                if (orderTimer[4] == null || orderTimer[4]!!.isDisposed) {
                    viewState.updateRideTime(elapsedTimeSec, id)
                    orderTimer[4] = Observable.interval(1L, TimeUnit.SECONDS)
                            .addSchedulers()
                            .subscribe {
                                viewState.updateRideTime(it + elapsedTimeSec + 1L, id)
                            }
                } else {
                    return
                }
            }
        }
    }

    /**
     * Disposes and nulls the booking, order and waiting timers of one slot; the low-battery and
     * inspection timers are untouched. Null entries are skipped and slots outside 0..4 are
     * ignored.
     */
    private fun stopAllTimers(id: Int) {
        when (id) {
            0 -> {
                if (bookingTimer[0] != null) {
                    bookingTimer[0]!!.dispose()
                    bookingTimer[0] = null
                }
                if (orderTimer[0] != null) {
                    orderTimer[0]!!.dispose()
                    orderTimer[0] = null
                }
                if (waitingTimer[0] != null) {
                    waitingTimer[0]!!.dispose()
                    waitingTimer[0] = null
                }
            }
            1 -> {
                if (bookingTimer[1] != null) {
                    bookingTimer[1]!!.dispose()
                    bookingTimer[1] = null
                }
                if (orderTimer[1] != null) {
                    orderTimer[1]!!.dispose()
                    orderTimer[1] = null
                }
                if (waitingTimer[1] != null) {
                    waitingTimer[1]!!.dispose()
                    waitingTimer[1] = null
                }
            }
            2 -> {
                if (bookingTimer[2] != null) {
                    bookingTimer[2]!!.dispose()
                    bookingTimer[2] = null
                }
                if (orderTimer[2] != null) {
                    orderTimer[2]!!.dispose()
                    orderTimer[2] = null
                }
                if (waitingTimer[2] != null) {
                    waitingTimer[2]!!.dispose()
                    waitingTimer[2] = null
                }
            }
            3 -> {
                if (bookingTimer[3] != null) {
                    bookingTimer[3]!!.dispose()
                    bookingTimer[3] = null
                }
                if (orderTimer[3] != null) {
                    orderTimer[3]!!.dispose()
                    orderTimer[3] = null
                }
                if (waitingTimer[3] != null) {
                    waitingTimer[3]!!.dispose()
                    waitingTimer[3] = null
                }
            }
            4 -> {
                if (bookingTimer[4] != null) {
                    bookingTimer[4]!!.dispose()
                    bookingTimer[4] = null
                }
                if (orderTimer[4] != null) {
                    orderTimer[4]!!.dispose()
                    orderTimer[4] = null
                }
                if (waitingTimer[4] != null) {
                    waitingTimer[4]!!.dispose()
                    waitingTimer[4] = null
                }
            }
        }
    }


    /**
     * Opens the live update stream, and does nothing without auth. Any previous stream or retry
     * timer is disposed first. Online, each message goes to handleUpdates, and stream errors go to
     * handleError only, with no retry from here. When storage says the push token needs updating,
     * Firebase is asked for the instance id and MapPresenterSubscribeToMessagesTokenListener
     * registers it.
     */
    @SuppressLint("CheckResult")
    fun subscribeToMessages() {
        if (hasAuth) {
            updatesDisposable?.dispose()
            updatesDisposable = null
            if (hasNetworkConnection) {
                updatesDisposable = OrderingRepositoryProvider.instance.receiveMessages()
                        .addSchedulers()
                        .subscribe({ handleUpdates(it) }, { handleError(it) })
                if (StorageRepositoryImpl.getNeedUpdateNotificationToken()) {
                    FirebaseInstanceId.getInstance().instanceId.addOnSuccessListener(MapPresenterSubscribeToMessagesTokenListener)
                }
            } else {
                // Retry once the network may be back
                // Runs on the main thread. It keeps rescheduling every 5 seconds while hasAuth
                // holds and hasNetworkConnection stays false.
                updatesDisposable = Observable.timer(reconnectDelay, TimeUnit.MILLISECONDS)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe { subscribeToMessages() }
            }
        }
    }


    /**
     * Fetches the current activity list once. The result takes the same path as socket messages
     * through handleUpdates, where a non-socket response always rebuilds the slots.
     */
    private fun getActivities() {
        disposables.add(OrderingRepositoryProvider.instance.getActivities()
                .addSchedulers()
                .subscribe(::handleUpdates, ::handleError))
    }

    //region Updates
    // Routes an incoming update (activities, vehicle state or socket events) to the view.
    private fun handleUpdates(upd: Any?) {
        // After logout every update is dropped, including ones already in flight.
        if (!hasAuth) return
        when (upd) {
            is ActivitiesResponse -> {
                // Stored for the replay in drawZones.
                lastSentActivityResponse = upd

                bookingsLeft = upd.bookingsLeft
                allowableBookingCountPerDay = upd.allowableBookingCountPerDay

                // clearing bikes list
                if (!(upd.activities.any() && upd.isSocket)) {
                    // The slots are wiped unless this is a socket message that carries at least
                    // one activity. A REST response therefore always rebuilds them, and an empty
                    // socket message clears them.
                    currentActivities.fill(null)
                    viewState.hideVehiclePanel(0)
                    viewState.hideVehiclePanel(1)
                    viewState.hideVehiclePanel(2)
                    viewState.hideVehiclePanel(3)
                    viewState.hideVehiclePanel(4)
                }
                for (activityResponse: ActivityResponse in upd.activities) {
                    // Unknown model ids fall back to a placeholder FreeFloat model with empty
                    // strings and null fields.
                    val selectedVehicle = StorageRepositoryImpl.getVehicleModels().firstOrNull { it.id == activityResponse.bikeModelId }
                            ?: VehicleModel("", "", VehicleModel.Type.FreeFloat,  null, null)

                    var activityData = ActivityData(activityResponse, selectedVehicle)

                    // Finds the slot already holding this vehicle, or -1 for a new one. The event
                    // comes from the old status (null when the vehicle is new) and the new one.
                    var index = getOriginActivityIndex(activityData.vehicle.vehicleInfo.identifier)
                    var oldActivityData = if (index != -1) currentActivities[index] else null
                    var oldStatus = oldActivityData?.status
                    activityData.event = ActivityEvent.determineEvent(oldStatus, activityData.status)

                    // A Created event takes the first empty slot and throws when all five are
                    // full. Every other event expects the vehicle to already occupy a slot.
                    if (activityData.event == ActivityEvent.Created) {
                        index = currentActivities.indexOfFirst { it == null }
                        if (index != -1) {
                            // A new ride also turns the parking filter off and forgets the ended
                            // ride kept for the damage report.
                            viewState.enableParkingFilter(false)
                            currentActivities[index] = activityData
                            endedActivityToReport = null
                        } else {
                            throw IllegalStateException(
                                    "No free space in array for new Activity!!!" +
                                            " bike 1 = ${currentActivities[0]}" +
                                            " bike 2 = ${currentActivities[1]}" +
                                            " bike 3 = ${currentActivities[2]}" +
                                            " New bike ${activityData.vehicle.vehicleInfo.identifier}")
                        }
                    } else {
                        oldActivityData = currentActivities[index]

                        currentActivities[index] = activityData
                    }
                    val status = activityData.status
                    // OPENING keeps the ride clock and drops only the booking and waiting timers.
                    // Any other status stops all three before its branch below may start fresh
                    // ones.
                    if (status != ActivityStatus.OPENING) {
                        stopAllTimers(index)
                    } else {
                        when (index) {
                            0 -> {
                                if (bookingTimer[0] != null) {
                                    bookingTimer[0]!!.dispose()
                                    bookingTimer[0] = null
                                }
                                if (waitingTimer[0] != null) {
                                    waitingTimer[0]?.dispose()
                                    waitingTimer[0] = null
                                }
                            }
                            1 -> {
                                if (bookingTimer[1] != null) {
                                    bookingTimer[1]!!.dispose()
                                    bookingTimer[1] = null
                                }
                                if (waitingTimer[1] != null) {
                                    waitingTimer[1]?.dispose()
                                    waitingTimer[1] = null
                                }
                            }
                            2 -> {
                                if (bookingTimer[2] != null) {
                                    bookingTimer[2]!!.dispose()
                                    bookingTimer[2] = null
                                }
                                if (waitingTimer[2] != null) {
                                    waitingTimer[2]?.dispose()
                                    waitingTimer[2] = null
                                }
                            }
                            3 -> {
                                if (bookingTimer[3] != null) {
                                    bookingTimer[3]!!.dispose()
                                    bookingTimer[3] = null
                                }
                                if (waitingTimer[3] != null) {
                                    waitingTimer[3]?.dispose()
                                    waitingTimer[3] = null
                                }
                            }
                            4 -> {
                                if (bookingTimer[4] != null) {
                                    bookingTimer[4]!!.dispose()
                                    bookingTimer[4] = null
                                }
                                if (waitingTimer[4] != null) {
                                    waitingTimer[4]?.dispose()
                                    waitingTimer[4] = null
                                }
                            }
                        }
                    }

                    // The control panel and the charge are refreshed for every status except NA.
                    if (activityData.status !=  ActivityStatus.NA) {
                        //refresh max battery percentage
                        viewState.setupControlPanel(
                                activityData.vehicle,
                                index,
                                ConfigRepositoryProvider.instance.getMaxBatteryPercentage())

                        //refresh battery/charge data
                        viewState.updateChargeInfo(index,
                                activityData.vehicle,
                                activityData.vehicle.vehicleInfo.charge,
                                ConfigRepositoryProvider.instance.isNeedShowPowerReserveInKm())
                    }

                    // The scan button gets the number of slots holding a non-NA activity,
                    // recounted after each activity in the response.
                    val activitiesByIndex = currentActivities.filterNotNull().filter { it.status != ActivityStatus.NA }
                    viewState.setupScanButton(activitiesByIndex.size)

                    // An alarm list that contains the element "Zone" switches the slot's holiday
                    // timer to the alarm-zone display. Otherwise a low-battery activity gets its
                    // holiday countdown, plus the dialog for socket updates only. If
                    // differenceFromNowSeconds is 600, the division gives 10, and with 30 holiday
                    // minutes the timer starts at 20.
                    val alarm = activityData.alarm
                    if (alarm != null && alarm.isNotEmpty() && alarm.contains("Zone")) {
                        viewState.changeLowBatteryHolidayTimerToAlarmZone(index)
                    } else if (activityData.isLowBattery()) {
                        if (upd.isSocket) viewState.showLowBatteryDialog(activityData)
                        val startHolidayLeft = ((activityData.absolutePaymentHolidayStartDateTime!!.differenceFromNowSeconds) / 60).toInt()
                        val minutes = (activityData.paymentHolidayMinutes!! - startHolidayLeft)
                        startLowBatteryHolidayTimer(minutes.toLong(), index)
                    }

                    when (activityData.status) {
                        ActivityStatus.NA -> {// UI to start state
                            // The lock interface is hidden only when no slot is still OPENING.
                            var isFinished = true
                            currentActivities.filterNotNull().forEach {
                                if (it.status == ActivityStatus.OPENING) {
                                    isFinished = false
                                }
                            }
                            if (isFinished) {
                                viewState.hideOpeningClosingLockInterface()
                            }

                            // Errors from getting the controller are ignored.
                            if (activityData.lockDriver == LockDriver.OfoLockDriver) {
                                OfoLockRepositoryProvider2.instance
                                        .getOfoLockBleController(activityData.vehicle.vehicleInfo.identifier)
                                        .addSchedulers()
                                        .subscribe({ }, { })
                            }

                            viewState.hideVehiclePanel(index)

                            // An order here means the ride ended, so the hints and the rent panel
                            // close and the summary opens. If the ride was shorter than the free
                            // seconds, it is kept for the damage report and the report dialog is
                            // offered, with "S." removed from the number. Free 300 and elapsed 120
                            // give 180, so the dialog shows; elapsed 300 gives 0 and no dialog.
                            if (activityData.order != null) {
                                OfoLockRepositoryProvider2.instance
                                        .releaseOfoLockController(activityData.vehicle.vehicleInfo.identifier)

                                val order = activityData.order

                                // trip will be ended, hiding continue tip
                                viewState.hideFinishRentHintDialog()

                                //hiding rental panel
                                viewState.hideRentControlPanel()

                                // trip ended
                                viewState.showOrderSummary()

                                val elapsedSeconds = order!!.statistics.elapsedSeconds
                                val freeSeconds = StorageRepositoryImpl.getProfileBonuses()!!.rateFreeSeconds

                                if ((freeSeconds.toLong() - elapsedSeconds.toLong()) > 0L) {
                                    endedActivityToReport = activityData
                                    viewState.showReportProblemDialog(
                                            activityData.vehicle.vehicleInfo.identifier.replace("S.", ""))
                                }
                                getProfileInfo()
                            }
                            // The slot is freed after the ended-ride UI, and the main interface is
                            // recomputed from the remaining slots.
                            currentActivities[index] = null
                            viewState.showMainInterface(isHasMaxRents())

                            hideInspectionScreen()

                            problemReportedInThisSession = false

                            // Shows the debt dialog when the balance is negative and still above
                            // bonusAccountLimit. A value of -50 with a limit of -100 shows it; a
                            // value of -150 does not.
                            PaymentRepositoryProvider.instance
                                    .getProfile()
                                    .addSchedulers()
                                    .subscribe(
                                            Consumer<BonusesProfileResponse> {
                                                if (it.bonuses.value < 0) {
                                                    val limit = it.bonusAccountLimit
                                                    if (it.bonuses.value > limit) {
                                                        viewState.showDebtDialog()
                                                    }
                                                }
                                            }, Consumer<Throwable> { handleError(it) })

                            viewState.enableParkingFilter(false)
                        }
                        // Shows the booked-vehicle panel and the distance from the last fix to the
                        // vehicle; a directions error is ignored.
                        ActivityStatus.BOOKING -> {// UI to booking state
                            viewState.showOrderedVehicleInterface(index, activityData.status)
                            LocationRepositoryProvider
                                    .instance
                                    .getDirections(
                                            lastLatitude,
                                            lastLongitude,
                                            activityData.vehicle.vehicleInfo.location.latitude,
                                            activityData.vehicle.vehicleInfo.location.longitude)
                                    .addSchedulers()
                                    .subscribe(
                                            io.reactivex.functions.Consumer<DirectionsResult> {
                                                viewState.showDistanceToBookedVehicle(index, it.distance)
                                            }, Consumer<Throwable> { })
                            // The allowed booking minutes are converted to milliseconds, the
                            // milliseconds since booking are subtracted, and the result becomes
                            // seconds. 15 minutes is 900000; booked 60000 ms ago leaves 840000, so
                            // the countdown starts at 840. A booking past its time starts at 0,
                            // which shows nothing. bookingsTime must be present.
                            val totalSeconds: Long = activityData.allowableBookingTimeMinutes * 60 * 1000L
                            val diffInMs: Long = totalSeconds - (Date().time - activityData.bookingsTime!!.time)

                            startBookingTimer(maxOf(diffInMs / 1000, 0L), index)
                        }
                        ActivityStatus.ORDERED -> {// UI to ordered state
                            // A LockOpened event shows the opened-lock screen and, two seconds
                            // later, the scooter help. Other ORDERED updates show the ride
                            // interface.
                            if (activityData.event == ActivityEvent.LockOpened) {
                                turnOnVehicleScreen(activityData)
                            } else {
                                viewState.showRideInterface(index, activityData.status, isHasMaxRents(), activityData.isLowBattery(), activityData.alarm)
                                isOrdering[index] = true
                            }
                            // These four fields always describe the same ORDERED update and feed
                            // startInspectionMode.
                            data = activityData
                            originIndex = index
                            elapsedTime = (Date().time - activityData.order!!.startDateTimeUtc.time) / 1000L
                            bikeIndex = index
                            // Without statistics the ride clock stays stopped, since stopAllTimers
                            // already ran for this status. With statistics, a distance of 2500 is
                            // shown as 2.5, and bonusWithdrawnMoney must be present.
                            if (activityData.statistics != null) {
                                viewState.updateRideStatistics(activityData.statistics!!.distance / 1000.0.toFloat(), activityData.statistics!!.kcal, activityData.vehicle, index)
                                viewState.updateRidePrice(index, activityData.bonusWithdrawnMoney!!.getValueFormatted())

                                elapsedTime = (Date().time - activityData.order!!.startDateTimeUtc.time) / 1000L
                                bikeIndex = index

                                startOrderTimer(elapsedTime, bikeIndex)
                            }
                        }
                        ActivityStatus.OPENING, ActivityStatus.CLOSING -> {// UI to open/close state
                            viewState.showOpeningClosingLockInterface(activityData)
                        }
                        ActivityStatus.WAITING -> {// UI to wait state
                            viewState.hideOpeningClosingLockInterface()
                            // An unconfirmed wait shows only the control panel. A confirmed one
                            // shows the ride interface and, when statistics exist, restarts the
                            // clock from the order start, which must then be present.
                            if (activityData.waitingNotConfirmed) {
                                viewState.showRentControlPanel(activityData)
                            } else {
                                isOrdering[index] = false
                                viewState.showRideInterface(index, activityData.status, isHasMaxRents(), activityData.isLowBattery(), activityData.alarm)

                                if (activityData.statistics != null) {
                                    viewState.updateRideStatistics(
                                            activityData.statistics!!.distance / 1000.0.toFloat(),
                                            activityData.statistics!!.kcal,
                                            activityData.vehicle,
                                            index)
                                    viewState.updateRidePrice(index, activityData.bonusWithdrawnMoney!!.getValueFormatted())
                                    viewState.updateRideTime((Date().time - activityData.order!!.startDateTimeUtc.time) / 1000L, index)

                                    startOrderTimer((Date().time - activityData.order!!.startDateTimeUtc.time) / 1000L, index)
                                }
                            }
                        }
                    }
                    // Once a ride is past booking and not waiting for confirmation, the booking
                    // route of slots 0, 1 and 2 is cleared.
                    if (activityData.status != ActivityStatus.NA &&
                            activityData.status != ActivityStatus.BOOKING &&
                            !(activityData.status == ActivityStatus.WAITING && activityData.waitingNotConfirmed)
                    ) {
                        when (index) {
                            0 -> viewState.clearVehicleDirections(0)
                            1 -> viewState.clearVehicleDirections(1)
                            2 -> viewState.clearVehicleDirections(2)
                        }
                    }
                    // The vehicle's position is tested against the end zones loaded so far; the
                    // result is null when none contains it.
                    var filteredInsideNoParkingEndZone: Zone?

                    filteredInsideNoParkingEndZone = isRentTransportInsideAnyEndZone(
                            LatLng(
                                    activityData.vehicle.vehicleInfo.location.latitude,
                                    activityData.vehicle.vehicleInfo.location.longitude))

                    viewState.updateActivityData(activityData, filteredInsideNoParkingEndZone)
                }
                // refresh bikes on map
                if (currentCoordinate != null) {
                    // Skipped until loadMap has stored a coordinate at least once.
                    loadMap(currentCoordinate!!, refresh = false)
                }

                // Three parallel lists, one entry per insured slot: vehicleNumbers gets the vehicle
                // identifier, insurancePolicies the insurance number, orderIds the order id. A null
                // insurance number is added as "" so the lists stay the same length.
                val vehicleNumbers: ArrayList<String> = ArrayList()
                val insurancePolicies: ArrayList<String> = ArrayList()
                val orderIds: ArrayList<String> = ArrayList()
                for (activity in currentActivities) {
                    if (activity?.order?.withInsurance == true) {
                        vehicleNumbers.add(activity.vehicle.vehicleInfo.identifier)
                        insurancePolicies.add(
                                if (activity.order!!.insuranceNum == null) ""
                                else activity.order!!.insuranceNum!!
                        )
                        orderIds.add(activity.order!!.id)
                    }
                }
                // The insurance button appears when at least one slot's order is insured, with one
                // entry per insured slot.
                if (vehicleNumbers.isNotEmpty()) {
                    viewState.showInsuranceBtn(true, InsuranceInfo(vehicleNumbers, insurancePolicies, orderIds))
                } else {
                    viewState.showInsuranceBtn(false, null)
                }
            }
            is VehicleResponse -> {
                // singleOrNull gives null when no model, or more than one model, has this id. Such
                // updates are dropped, as are models without a type.
                val vehicleModel = StorageRepositoryImpl.getVehicleModels().singleOrNull { it.id == upd.modelId}
                if (vehicleModel?.type != null) {
                    Logger.writeMultiRentLog("Event = bike.state; bike number = ${(upd).identifier}")
                    viewState.updateVehicleState(Vehicle(upd, vehicleModel), currentActivities.map { it?.vehicle }.filterNotNull().toTypedArray(), mapZoomSettings.vehicleMarkersState(currentZoomLevel))
                }
            }
            is SocketVehicleLocationResponse -> {
                // A location update changes the rented vehicle's data in place, inside the
                // ActivityData its slot holds, so later reads of the slot see the new location and
                // zones. Vehicles that hold no slot are ignored.
                var activityData: ActivityData? = null
                activityData = currentActivities.firstOrNull {
                    it?.vehicle?.vehicleInfo?.identifier == upd.bikeIdentifier
                }
                if (activityData != null) {
                    activityData!!.vehicle.vehicleInfo.insideEndZones = upd.endZones
                    activityData!!.vehicle.vehicleInfo.insideUseZones = upd.useZones
                    activityData!!.vehicle.vehicleInfo.location = upd.location

                    var filteredInsideNoParkingEndZone: Zone?
                    filteredInsideNoParkingEndZone = isRentTransportInsideAnyEndZone(
                            LatLng(
                                    upd.location.latitude,
                                    upd.location.longitude))

                    viewState.updateRentedVehicle(upd, filteredInsideNoParkingEndZone)
                }
            }
            is SocketWithdrawnResponse -> {
                // A vehicle that holds no slot yields index -1, which is passed to the view as is.
                Logger.writeMultiRentLog("Event = activity.withdrawn; Index = ${getOriginActivityIndex(upd.bikeIdentifier)}; bike number = ${upd.bikeIdentifier}")
                // update the current price of trip in real time
                viewState.updateRidePrice(getOriginActivityIndex(upd.bikeIdentifier), upd.bonusWithdrawnMoney.getValueFormatted())
            }
            is SocketStatisticResponse -> {
                // getOrNull turns an index of -1 into null, so unknown vehicles are ignored.
                val activityData: ActivityData? = currentActivities.getOrNull(getOriginActivityIndex(upd.bikeIdentifier))
                if (activityData != null) {
                    viewState.updateRideStatistics(upd.statistic.distance / 1000.0.toFloat(), upd.statistic.kcal, activityData.vehicle, getOriginActivityIndex(upd.bikeIdentifier))
                }
            }
            is SocketChargeResponse -> {
                // For a vehicle that holds no slot, the view receives index -1 and a null vehicle.
                Logger.writeMultiRentLog("Event = activity.charge; Index = ${getOriginActivityIndex(upd.identifier)}; vehicle number = ${upd.identifier}")
                // update the charge of vehicle trip
                viewState.updateChargeInfo(getOriginActivityIndex(upd.identifier), currentActivities.getOrNull(getOriginActivityIndex(upd.identifier))?.vehicle,
                        upd.charge, ConfigRepositoryProvider.instance.isNeedShowPowerReserveInKm())
            }
        }
    }
    //endregion


    private fun isRentTransportInsideAnyEndZone(coordinate: LatLng): Zone? {
        // Returns the last zone in endZoneList that has an end rule and whose polygon contains the
        // point. Zones without an end rule are skipped, and an empty list gives null. Polygon
        // edges are treated as non-geodesic.
        var zone: Zone? = null
        val points = ArrayList<LatLng>()

        for (it in endZoneList) {
            // The same point list is reused for each zone, so it is cleared first.
            points.clear()
            it.zoneInfo.coordinates.mapTo(points) {
                LatLng(it.latitude, it.longitude)
            }
            if (it.paymentZone.endRule != null && PolyUtil.containsLocation(coordinate, points, false)) {
                zone = it
            }
        }

        return zone
    }

    /**
     * Handler() binds to the calling thread's looper, so this must run on a thread that has one.
     * The instruction appears 2000 ms after the opened-lock screen.
     */
    private fun turnOnVehicleScreen(activityData: ActivityData){
        viewState.showOpenedLockInterface(activityData.vehicle)
        Handler().postDelayed({viewState.showScooterRentHelpInstruction(activityData )},2000)
    }

    /**
     * Acts on the ride stored by the last ORDERED update and does nothing before one arrives. The
     * ride clock starts from elapsedTime, which was measured when that update arrived, not now.
     */
    fun startInspectionMode() {
        data?.let {
            startOpenedLockTimer(originIndex, it)
            if (it.statistics != null) {
                viewState.updateRideStatistics(it.statistics!!.distance / 1000, it.statistics!!.kcal, it.vehicle, originIndex)
                viewState.updateRidePrice(originIndex, it.bonusWithdrawnMoney!!.getValueFormatted())
                startOrderTimer(elapsedTime, bikeIndex)
            }
        }
    }

    /**
     * Disposing first stops further ticks from showing the screen again.
     */
    fun hideInspectionScreen() {
        inspectionTimer?.dispose()
        viewState.hideInspectionScreen()
    }

    /**
     * The returned index is the slot index in currentActivities. If slot 0 is null and slot 1
     * matches, this returns 1. It returns -1 when nothing matches.
     */
    private fun getOriginActivityIndex(bikeIdentifier: String): Int {
        currentActivities.forEachIndexed { index, activityData ->
            if (activityData?.vehicle?.vehicleInfo?.identifier == bikeIdentifier) return index
        }
        return -1
    }

    /**
     * Shows the ride interface for the slot without the low-battery alert, and shows the scooter
     * instruction when the interactor asks for it. If the order has a start time and free
     * inspection time remains, the inspection countdown starts. Otherwise the chosen bonus zone is
     * focused and, for scooters with a lock code, the code is shown.
     */
    private fun startOpenedLockTimer(bikeIndex: Int, activityData: ActivityData) {

        val vehicles = currentActivities.map { it?.vehicle }.filterNotNull()
        var isInspectionVehicle = false
        if (!vehicles.isEmpty()) {
            for (vehicle in vehicles) {
                if (vehicle.vehicleInfo.status == ActivityStatus.WAITING) {
                    isInspectionVehicle = true
                    break
                }
            }
        }
        viewState.showRideInterface(selectedVehicle = bikeIndex,
                status = activityData.status,
                hasMaxRents = isHasMaxRents(),
                showAlert = false,
                alarm = activityData.alarm)
        when (activityData.vehicle.model.type) {
            VehicleModel.Type.Scooter -> {
                if (ScooterUsageInstructionInteractor.isNeedShowInstruction()) viewState.showScooterInstruction()
            }
            else -> {}
        }
        activityData.order?.takeIf { it.startDateTimeUtc != null }?.let { order ->
            val inspectionModeRemainingTime =
                if (activityData.absoluteOrderingStartDateTime != null)
                    inspectionModeRemainingTime(order.startDateTimeUtc, activityData.absoluteOrderingStartDateTime)
                else
                    0L

            // Zero or negative remaining time, including a missing absoluteOrderingStartDateTime,
            // skips the inspection screen.
            if (inspectionModeRemainingTime > 0) {
                startInspectionModeTimer(activityData.waitingNotConfirmedTimeoutSeconds, inspectionModeRemainingTime, activityData)
            } else {
                bonusZoneToGo?.also {
                    loadDataZone(it)
                }
                if (activityData.vehicle.model.type == VehicleModel.Type.Scooter && !activityData.lockCode.isNullOrBlank())
                    viewState.showScooterLockCode(activityData.lockCode)
            }

        }
    }

    // Seconds left of the free period counted from the order start
    private fun inspectionModeRemainingTime(startOrderDateTime: Date?, absoluteDateTime: AbsoluteDateTime?): Long {
        val startOrderTime = startOrderDateTime?.time ?: 0L
        val localTime = absoluteDateTime?.utcValue?.time ?: 0L
        // Order start plus the free seconds, minus the server's current UTC time, all in
        // milliseconds. A start of 1,000,000 with 300 free seconds ends at 1,300,000; at 1,120,000
        // that leaves 180000, returned as 180. A null start or UTC value counts as 0, and the
        // stored bonuses profile must exist.
        val freeStrokeTimeInSeconds = (startOrderTime + (StorageRepositoryImpl.getProfileBonuses()!!.rateFreeSeconds * 1000)) - localTime
        StorageRepositoryImpl.getProfileBonuses()!!.rateFreeSeconds
        absoluteDateTime!!.differenceFromNowSeconds
        return freeStrokeTimeInSeconds / 1000
    }

    /**
     * Draws the route from the last fix to the selected vehicle, fetching address and route
     * together. An address failure falls back to the error text, but a route failure only prints
     * the stack trace and changes nothing on screen.
     */
    private fun loadDirections(focusArea: Boolean) {
        currentlySelectedVehicle?.let { bike ->
            LocationRepositoryProvider.instance
                    .getPlaceName(bike.vehicleInfo.location.latitude, bike.vehicleInfo.location.longitude, true)
                    .onErrorReturn { App.context.getString(R.string.get_address_error_text) }
                    .zipWith(LocationRepositoryProvider.instance
                            .getDirections(lastLatitude, lastLongitude, bike.vehicleInfo.location.latitude, bike.vehicleInfo.location.longitude),
                            BiFunction<String, DirectionsResult, Pair<String, DirectionsResult>> { placeName, directionsResult ->
                                Pair(placeName, directionsResult)
                            }).addSchedulers()
                    .subscribe({
                        viewState.clearVehicleDirections(0)
                        viewState.showVehicleDirectionsInfo(bike, it.second.duration, it.first, it.second.distance,0)
                        // Routes are drawn only up to 100 km
                        if (it.second.distance <= 100000) {
                            viewState.drawVehicleDirections(it.second.points)
                            if (focusArea) {
                                viewState.focusArea(it.second.points)
                            }
                        }
                    }, { it.printStackTrace() })
        }
    }

    /**
     * Shows the selected vehicle's panel twice: first a placeholder with the loading text and
     * zeros, then the address, minutes and metres once both address and route arrive. The use rate
     * is read directly for the first use zone the vehicle is in. It is null when the model is
     * unknown or the vehicle is in no use zone.
     */
    private fun loadVehicleSelectedInfo() {
        currentlySelectedVehicle?.let { vehicle ->
            val vehicleModel =
                    StorageRepositoryImpl.getVehicleModels().find { vehicle.vehicleInfo.modelId == it.id }

            val ratesResponce: RatesResponse? =
                    if (vehicleModel != null && vehicle.vehicleInfo.insideUseZones.isNotEmpty()) PaymentRepositoryProvider.instance
                            .getUseRate(vehicleModel.id, vehicle.vehicleInfo.insideUseZones.first())
                    else null
            // Local helper, so both calls share the vehicle, model, rate and config values.
            fun showInfo(minutesLeft: Int, address: String, metersLeft: Int) =
                    viewState.showVehicleSelectedInfo(vehicle = vehicle,
                            minutesLeft = minutesLeft,
                            address = address,
                            metersLeft = metersLeft,
                            directionsError = ratesResponce,
                            selectedVehicle = vehicleModel,
                            needShowPowerReserveInKm = ConfigRepositoryProvider.instance.isNeedShowPowerReserveInKm(),
                            maxBatteryPercentage = ConfigRepositoryProvider.instance.getMaxBatteryPercentage(),
                            batteryNearBottomPercentage = ConfigRepositoryProvider.instance.getGreenCharge(),
                            batteryNearMiddlePercentage = ConfigRepositoryProvider.instance.getYellowCharge(),
                            fbEventCharge = ConfigRepositoryProvider.instance.isShowFbCharge())
            showInfo(0, App.context.getString(R.string.loading_text), 0)

            LocationRepositoryProvider.instance
                    .getPlaceName(vehicle.vehicleInfo.location.latitude, vehicle.vehicleInfo.location.longitude, true)
                    .onErrorReturn { App.context.getString(R.string.get_address_error_text) }
                    .zipWith(LocationRepositoryProvider.instance
                            .getDirections(lastLatitude, lastLongitude, vehicle.vehicleInfo.location.latitude, vehicle.vehicleInfo.location.longitude),
                            BiFunction<String, DirectionsResult, Pair<String, DirectionsResult>> { placeName, directionsResult ->
                                Pair(placeName, directionsResult)
                            }).addSchedulers()
                    .subscribe({
                        showInfo(it.second.duration, it.first, it.second.distance)
                    }, {
                        it.printStackTrace()
                        showInfo(0, App.context.getString(R.string.get_address_error_text), 0)
                        handleError(it)
                    })
        }
    }

    /**
     * Centres on slot 0's vehicle only; other slots are ignored.
     */
    fun centerBike() {
        if (currentActivities[0] != null) {
            viewState.centerVehicleLocation(currentActivities[0]!!.vehicle.vehicleInfo.location.latitude,
                    currentActivities[0]!!.vehicle.vehicleInfo.location.longitude)
        }
    }

    /**
     * Loads the profile when authorised and shows the phone, statistics, photo and registration
     * state. The phone number is also kept in App for support messages. The profile must carry
     * statistics with a trip count.
     */
    fun getProfileInfo() {
        if (hasAuth) {
            ProfileRepositoryProvider.getInstance().getProfile().addSchedulers()
                    .subscribe(Consumer { profileResponse ->
                        profileResponse?.let {
                            countTrips = it.statisticsResponse?.tripCount!!
                            viewState.showProfile(profileResponse.phoneNumber, profileResponse.statisticsResponse?.distance,
                                    profileResponse.statisticsResponse?.kcal, profileResponse.statisticsResponse?.tripCount,
                                    profileResponse.relativePhotoUrl)
                            viewState.setRegistrationState(determineUserRegistrationState(profileResponse))
                            App.phoneForSupportMessage = profileResponse.phoneNumber
                        }

                    }, ::handleError)
        }
    }

    /**
     * Loads the bonuses profile when authorised and shows the formatted balance.
     */
    fun getBonusInfo() {
        if (hasAuth) {
            PaymentRepositoryProvider.instance.getProfile().addSchedulers()
                    .subscribe(Consumer { bonusesProfileResponse ->
                        bonusesProfileResponse?.let {
                            viewState.showBonuses(bonusesProfileResponse.bonuses.getValueFormatted())
                        }
                    }, ::handleError)
        }
    }













    /**
     * The success event reaches the view one second after the save completes, with the loading
     * indicator shown throughout.
     */
    fun saveEmail(email: String) {
        ProfileRepositoryProvider.getInstance().saveEmail(email)
            .delay(1, TimeUnit.SECONDS)
                .addSchedulers()
                .doOnSubscribe { viewState.showLoading() }
                .doFinally { viewState.hideLoading() }
                .subscribe(
                    {
                        viewState.savedEmailSuccess()
                    },
                    { handleError(it) }
                )
    }

    /**
     * Without auth, the auth interface is shown and the zones are still drawn.
     */
    fun onCheckEndZoneForDraw(coordinate: LatLng) {
        if (!hasAuth) {
            viewState.showAuthInterface()
        }
        drawZones(coordinate)
    }

    // Loads the end zones of every use zone containing the coordinate, once per zone
    private fun drawZones(coordinate: LatLng) {
        // Each stored use zone that contains the coordinate and was not loaded before gets its end
        // zones and the use-zone entries fetched together on the io scheduler. They are combined
        // with the stored payment zones and rules, and drawn on the main thread.
        val zones = StorageSplashRepositoryHawkImpl.getUsesZones()
        for (zone in zones) {
            var latLng: ArrayList<LatLng> = ArrayList();
            for (coordinates in zone.coordinates) {
                latLng.add(LatLng(coordinates.latitude, coordinates.longitude))
            }
            if (PolyUtil.containsLocation(coordinate, latLng, false) && !zonesDrawed.contains(zone.id)) {
                // Marked before the request, so a second call for the same spot while the first is
                // in flight does not load the zone twice.
                zonesDrawed.add(zone.id)
                disposables.add(LocationRepositoryProvider.instance.getZonesEnds(zone.id)
                    .zipWith(LocationRepositoryProvider.instance.getZonesUses())
                    .subscribeOn(Schedulers.io())
                    .map { zonesPair ->
                        val allZones: ArrayList<Zone> = arrayListOf()
                        val endZones: ArrayList<Zone> = arrayListOf()

                        val paymentZoneMap = StorageSplashRepositoryHawkImpl.getMapPaymentZones()
                        val rulesMap = StorageSplashRepositoryHawkImpl.getMapRules()

                        zonesPair.first?.entries?.forEach { zone ->
                            val paymentZone = paymentZoneMap[zone.id]

                            // Entries without a payment zone are skipped. A payment zone whose end
                            // rule id has no rule still gets a Zone, with a null rule.
                            paymentZone?.let {
                                val rule = rulesMap[paymentZone.endRuleId]
                                allZones += Zone(zone, PaymentZone(paymentZone, rule))
                                endZones += Zone(zone, PaymentZone(paymentZone, rule))
                            }
                        }

                            // Use-zone entries go only into allZones, which is stored.
                            // They are never passed downstream.
                            zonesPair.second?.entries?.forEach { zone ->
                                val paymentZone = paymentZoneMap[zone.id]

                                paymentZone?.let {
                                    val rule = rulesMap[paymentZone.endRuleId]
                                    allZones += Zone(zone, PaymentZone(paymentZone, rule))
                                }
                            }

                            // Stored together with firstStart, which is still true on the first
                            // load.
                            StorageSplashRepositoryHawkImpl.putZones(allZones, firstStart)

                        // Only end-zone entries are emitted. The subscriber's endZones
                        // parameter receives this list.
                        return@map endZones
                    }
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                        { endZones ->
                            endZoneList.addAll(endZones)
                            loadZones(
                                endZones,
                                StorageSplashRepositoryHawkImpl.getUsesZones()
                            )
                            // Replays the newest activities response once, so handleUpdates checks
                            // end zones against the zones just added. If no response has arrived
                            // yet, firstStart stays true and a later zone load tries again.
                            if (firstStart && lastSentActivityResponse != null) {
                                handleUpdates(lastSentActivityResponse!!)
                                firstStart = false
                            }
                        },
                        { handleError(it) }
                    )
                )
            }
        }
    }

    /**
     * Draws the end zones with the stored vehicle models, and draws the same list again as holes.
     */
    private fun loadZones(
        endZones: List<Zone>,
        useZonesList: List<ZoneUsesEntriesResponse>
    ) {
        viewState.drawEndZone(endZones, StorageRepositoryProvider.getInstance().getVehicleModels())
        viewState.drawHoles(endZones)
    }

    /**
     * Sends a status for slot 0's vehicle, or an empty number when slot 0 is empty, at the last
     * fix with mBluetoothToken.
     */
    fun sendStatus(status: String) {
        DriverLockRepositoryProvider.instance.sendStatus(3, getBikeNumber(), status, MapCoordinates(lastLatitude, lastLongitude), mBluetoothToken)
            .addSchedulers()
            .doOnSubscribe { }
            .doOnTerminate { }
            .subscribe({ }, { handleError(it) })
    }

    fun getBikeNumber(): String {
        if (currentActivities[0] != null) {
            return currentActivities[0]!!.vehicle.vehicleInfo.identifier
        } else {
            return ""
        }
    }

    /**
     * Focuses a zone instead of a vehicle. The selection is cleared and vehicleWasClicked is set,
     * so the next map click returns the camera. When the zone's end rule has a type, the view
     * first gets updateZoneInfo with a null address; it always gets one with an empty address.
     */
    fun loadDataZone(zone: Zone) {
        vehicleWasClicked = true
        currentlySelectedVehicle = null
        Logger.writeCommonDebugLog("currentlySelectedBike", "currentlySelectedBike=${currentlySelectedVehicle?.vehicleInfo?.identifier}")

        if (zone.paymentZone.endRule?.type != null) {
            viewState.updateZoneInfo(null, null, zone)
        }
        viewState.updateZoneInfo("", null, zone)
        viewState.focusArea(zone.zoneInfo.coordinates)
    }

    /**
     * Draws a route from the last fix to a searched point. Every slot route and the previous
     * search route are cleared first. The route is drawn and focused only when its distance is at
     * most 100000, and errors are ignored.
     */
    fun drawDirection(mapCoordinates: MapCoordinates) {
        LocationRepositoryProvider.instance
            .getDirections(lastLatitude, lastLongitude, mapCoordinates.latitude, mapCoordinates.longitude)
            .addSchedulers()
            .subscribe(
                {
                    viewState.clearVehicleDirections(0)
                    viewState.clearVehicleDirections(1)
                    viewState.clearVehicleDirections(2)
                    viewState.clearVehicleDirections(3)
                    viewState.clearVehicleDirections(4)
                    viewState.clearSearchDirection()
                    if (it.distance <= 100000) {
                        viewState.drawVehicleDirectionsFromSearch(it.points)
                        viewState.focusArea(it.points)
                    }
                },
                { }
            )
    }

    fun setLastZoom(zoom: Float) {
        lastZoom = zoom
    }

    fun setTargetCoordinates(latLng: LatLng) {
        lastTargetLatitude = latLng.latitude
        lastTargetLongitude = latLng.longitude
    }

    /**
     * While the parking filter is on, only a forced update does anything: it refreshes the
     * filtered markers for the activities and stops. Otherwise each layer is redrawn when forced,
     * or when the answer for the new zoom differs from the one for currentZoomLevel. End-zone
     * polygons are also redrawn whenever they should be visible at the new zoom, so every zoom
     * step while they are shown redraws them. The selected vehicle is highlighted again at the
     * end.
     */
    fun onMapZoomed(newZoomValue: Float, forceUpdate: Boolean = false) {
        if (isParkingFilterEnabled) {
            if (forceUpdate) {
                viewState.updateWithParkingFilter(currentActivities.filterNotNull())
                viewState.showVehicleMarkers(
                    mapZoomSettings.vehicleMarkersState(newZoomValue),
                    filteredVehicleTypes,
                    isParkingFilterEnabled
                )
            }
            return
        }

        if (forceUpdate || mapZoomSettings.isNeedShowUseZoneMarkers(currentZoomLevel) != mapZoomSettings.isNeedShowUseZoneMarkers(newZoomValue)) {
            viewState.showUseZoneMarker(mapZoomSettings.isNeedShowUseZoneMarkers(newZoomValue))
        }
        if (forceUpdate || mapZoomSettings.isNeedShowEndZonePolygons(newZoomValue) || mapZoomSettings.isNeedShowEndZonePolygons(currentZoomLevel) != mapZoomSettings.isNeedShowEndZonePolygons(newZoomValue)) {
            viewState.showEndZones(mapZoomSettings.isNeedShowEndZonePolygons(newZoomValue))
        }
        if (forceUpdate || mapZoomSettings.isNeedShowEndZoneMarkers(currentZoomLevel) != mapZoomSettings.isNeedShowEndZoneMarkers(newZoomValue)) {
            viewState.showEndZoneMarkers(mapZoomSettings.isNeedShowEndZoneMarkers(newZoomValue))
        }
        if (forceUpdate || mapZoomSettings.vehicleMarkersState(currentZoomLevel) != mapZoomSettings.vehicleMarkersState(newZoomValue)) {
            viewState.showVehicleMarkers(
                mapZoomSettings.vehicleMarkersState(newZoomValue),
                filteredVehicleTypes
            )
        }
        currentlySelectedVehicle?.let { viewState.highlightVehicle(it) }
    }

    /**
     * A blank or missing lock code is replaced by a fixed default code before display; the
     * inspection screen closes either way.
     */
    fun onInspectionAcceptClick(lockCode: String?) {
        if (lockCode.isNullOrBlank()) {
            viewState.showScooterLockCode("0000")
        } else {
            viewState.showScooterLockCode(lockCode)
        }
        hideInspectionScreen()
    }

    fun onInspectionElectroAcceptClick() {
        viewState.showScooterLockElectro()
        hideInspectionScreen()
    }

    /**
     * Refreshes the profile on each resume, and the unread-news indicator only after the drawer is
     * initialised.
     */
    fun resume() {
        getProfileInfo()
        if (isNavDrawerInit) {
            viewState.showUnreadNewsIndicator(NewsRepositoryProvider.instance.hasUnreadNews())
        }
    }

    fun onReportBikeDamagesClick() {
        // The ride whose end offered the report comes first (its slot is already cleared), then
        // the selected vehicle, then the first non-null activity. If none exists, nothing happens.
        val data = endedActivityToReport ?: currentActivities.filterNotNull().let { a -> a.firstOrNull { it.vehicle == currentlySelectedVehicle } ?: a.firstOrNull() }
        data?.let {
            viewState.showVehicleDamagesScreen(it)
        }
    }

    fun onRateAppClick() {
        viewState.showRateAppDialog()
    }

    /**
     * The flag is cleared again when a ride ends.
     */
    fun onReportBikeProblemClick() {
        problemReportedInThisSession = true
    }



    /**
     * A CompositeException is unpacked, and each inner error is handled on its own.
     * NeedUpgradeDepositException opens the deposit upgrade dialog, the listed network and TLS
     * errors are only logged to Crashlytics, and anything else goes to the base handler. For
     * example, a composite of a timeout and a server error logs the timeout and passes the server
     * error on.
     */
    override fun handleError(rootError: Throwable) {
        val errorHandler: (Throwable) -> Unit = { error ->
            when (error) {
                is NeedUpgradeDepositException -> {
                    viewState.showDepositUpgradeDialog(error.depositId)
                }
                is SSLException, is TimeoutException, is SocketTimeoutException, is SocketException, is UnknownHostException -> {
                    // log to crashlytics only, not showing message for user
                    error.logToCrashlytics(tag = javaClass.simpleName)
                }
                else -> {
                    super.handleError(error)
                }
            }
        }

        // every error wrapped into a CompositeException is handled separately
        when (rootError) {
            is CompositeException -> {
                rootError.exceptions.forEach { exception ->
                    errorHandler(exception)
                }
            }
            else -> {
                errorHandler(rootError)
            }
        }
    }

    /**
     * Reacts to a tap on a slot's control panel; an empty slot does nothing. A low-battery ride
     * shows the low-battery dialog first, unless its alarm list contains "Zone". Otherwise BOOKING
     * selects the vehicle again. For other statuses the panel depends on type: a FreeFloat ORDERED
     * ride gets the finish help, and a Scooter ORDERED or WAITING ride gets the control panel.
     */
    fun onOrderControlPanelClick(activityIndex: Int) {
        val currentActivity = currentActivities[activityIndex] ?: return
        val needLowBatteryDialogShow = currentActivity.alarm.isNullOrEmpty() || currentActivity.alarm.contains("Zone").not()

        if (currentActivity.isLowBattery() && needLowBatteryDialogShow) {
            viewState.showLowBatteryDialog((currentActivity))
            return
        }

        when (currentActivity.vehicle.model.type) {
            VehicleModel.Type.FreeFloat -> when (currentActivity.status) {
                ActivityStatus.BOOKING -> {
                    onVehicleClick(currentActivity.vehicle)
                }
                ActivityStatus.WAITING -> {
                    viewState.showRentControlPanel(currentActivity)
                }
                ActivityStatus.ORDERED -> {
                    viewState.showBicycleRentFinishHelpDialog(currentActivity)
                }
                else -> {
                }
            }
            VehicleModel.Type.Scooter -> when (currentActivity.status) {
                ActivityStatus.BOOKING -> {
                    onVehicleClick(currentActivity.vehicle)
                }
                ActivityStatus.ORDERED, ActivityStatus.WAITING -> {
                    viewState.showRentControlPanel(currentActivity)
                }
                else -> {
                }
            }
            else -> {
            }
        }
    }

    /**
     * Shows the last photos of the inspected ride, when both the ride and its photos exist.
     */
    fun onShowLastVehiclePhotosClick() {
        inspectedActivity?.lastVehiclePhotos?.let {
            viewState.showLastVehiclePhotos(it)
        }
    }

    /**
     * Forces a full redraw, so the marker mode matches the new filter state at once.
     */
    fun onParkingFilterClick(checked: Boolean) {
        isParkingFilterEnabled = checked
        onMapZoomed(currentZoomLevel, forceUpdate = true)
    }

    /**
     * An empty set turns the filter button off and any chosen type turns it on. The forced zoom
     * update redraws the markers for the new types.
     */
    fun onFilterChanged(filteredVehicleTypes: Set<VehicleModel.Type>) {
        this.filteredVehicleTypes = filteredVehicleTypes

        viewState.apply {
            if (filteredVehicleTypes.isNotEmpty()) {
                setupVehicleTypeFilterButton(true)
            } else {
                setupVehicleTypeFilterButton(false)
            }
        }

        onMapZoomed(currentZoomLevel, forceUpdate = true)
    }

    /**
     * Selects the nearest cached vehicle of the requested type, leaving out the given number;
     * scooters are compared with "S." prepended to it. null asks for both types, and an unknown
     * type gives no candidates. The lazy lists read only the caches needed. With no candidate
     * nothing happens, and the chosen vehicle goes through onVehicleClick with all its checks.
     */
    fun onShowNearestVehicle(vehicleType: VehicleModel.Type?, exceptVehicleNumber: String) {
        // the caches are read only for the vehicle types that are asked for
        val bikes by lazy {
                OrderingRepositoryProvider
                        .instance
                        .getCachedBikes()
                        .filter {
                            it.vehicleInfo.identifier != exceptVehicleNumber
                        }
        }
        val scooters by lazy {
                ScooterOrderingRepositoryProvider
                        .getInstance()
                        .cachedScooters
                        .filter {
                            it.vehicleInfo.identifier != "S.${exceptVehicleNumber}"
                        }
        }

        val vehicles = when (vehicleType) {
            null -> bikes + scooters
            VehicleModel.Type.FreeFloat -> bikes
            VehicleModel.Type.Scooter -> scooters
            else -> emptyList()
        }

        vehicles
                .minBy {
                    LocationRepositoryProvider
                            .instance
                            .distanceToLocation(
                                    targetLocation = it.vehicleInfo.location
                            )
                }?.let {
                    onVehicleClick(it)
                }
    }

    /**
     * Focuses the nearest end zone that allows parking for the ride's model, measured to the zone
     * centre. The first call loads endZonesCache and blocks until it arrives. With no matching
     * zone nothing happens.
     */
    fun onShowNearestParkingClick(activity: ActivityData) {
        endZonesCache
                .filter {
                    it.zoneInfo.parkingForModels.contains(activity.vehicle.model.id)
                }
                .minBy {
                    LocationRepositoryProvider
                            .instance
                            .distanceToLocation(
                                    targetLocation = it.zoneInfo.center
                            )
                }?.let {
                    loadDataZone(it)
                }
    }

    /**
     * Ends the ride at the repository's current location, through the bike or scooter repository
     * by type. It sends one General photo entry whose data is the literal "noPhoto". Other types
     * do nothing, and the success callback is empty.
     */
    fun onRentFinishClick(activityData: ActivityData) {
        val userLocation = LocationRepositoryProvider.instance.getCurrentLocation()

        when (activityData.vehicle.model.type) {
            VehicleModel.Type.FreeFloat -> {
                OrderingRepositoryProvider
                        .instance
                        .confirmEndOrder(
                                activityData.vehicle.vehicleInfo.identifier,
                                userLocation.latitude,
                                userLocation.longitude,
                                listOf(VehicleFinishPhoto(
                                        imgDataBase64 = "noPhoto",
                                        photoType = VehiclePhotoType.General
                                ))
                        )
                        .addSchedulers()
                        .doOnSubscribe {
                            viewState.showLoading()
                        }
                        .doFinally {
                            viewState.hideLoading()
                        }
                        .subscribe({
                        }, {
                            handleError(it)
                        })
            }
            VehicleModel.Type.Scooter -> {
                ScooterOrderingRepositoryProvider
                        .getInstance()
                        .finishOrder(
                                activityData.vehicle.vehicleInfo.identifier,
                                userLocation,
                                listOf(VehicleFinishPhoto(
                                        imgDataBase64 = "noPhoto",
                                        photoType = VehiclePhotoType.General
                                ))
                        )
                        .addSchedulers()
                        .doOnSubscribe {
                            viewState.showLoading()
                        }
                        .doFinally {
                            viewState.hideLoading()
                        }
                        .subscribe({
                        }, {
                            handleError(it)
                        })
            }
            else -> {
            }
        }
    }

    /**
     * The next location fix recentres the camera once.
     */
    fun onPause() {
        isNeedUserLocation = true
    }

    /**
     * Draws every stored use zone through the view, one call per zone.
     */
    fun drawUseZonesCluster() {
        StorageSplashRepositoryHawkImpl
                .getUsesZones()
                .forEach { zone ->
                    viewState.drawUseZone(zone)
                }
    }
}
