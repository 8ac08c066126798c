package ru.altavan.app.ui.main.map

import android.location.Location
import com.google.android.gms.maps.model.LatLng
import io.reactivex.rxkotlin.zipWith
import kotlin.math.roundToInt
import moxy.InjectViewState
import ru.altavan.app.Logger
import ru.altavan.app.addSchedulers
import ru.altavan.app.data.api.model.ActivityData
import ru.altavan.app.data.api.model.ActivityStatus
import ru.altavan.app.data.api.model.MapCoordinates
import ru.altavan.app.data.api.model.UserZoneStatusWarningModel
import ru.altavan.app.data.api.model.Vehicle
import ru.altavan.app.data.api.model.VehicleModel
import ru.altavan.app.data.api.model.VerificationStatus
import ru.altavan.app.data.repository.AnalyticService
import ru.altavan.app.data.repository.AnalyticServiceProvider
import ru.altavan.app.data.repository.FeaturesRepository
import ru.altavan.app.data.repository.LocationRepositoryProvider
import ru.altavan.app.data.repository.MapScaleSettings
import ru.altavan.app.data.repository.NewsRepositoryProvider
import ru.altavan.app.data.repository.PaymentRepository
import ru.altavan.app.data.repository.PaymentRepositoryProvider
import ru.altavan.app.data.storage.StorageRepositoryImpl
import ru.altavan.app.data.storage.StorageSplashRepositoryHawkImpl
import ru.altavan.app.ui.base.BasePresenter

@InjectViewState
class MapPresenter : BasePresenter<MapView>() {

    private var currentCoordinate: LatLng? = null
    private var currentZoomLevel: Float = 0f
    private var currentlySelectedVehicle: Vehicle? = null
    private var currentActivities: Array<ActivityData?> = emptyArray()
    private lateinit var status: Array<ActivityStatus>
    private var data: ActivityData? = null
    private var vehicleWasClicked = false

    private lateinit var mapZoomSettings: MapScaleSettings

    private var isNeedUserLocation = false

    private var allowableBookingCountPerDay = 0
    private var bookingsLeft = 0

    /**
     * -1.0 in both fields means no location fix has arrived yet.
     */
    private var lastLatitude = -1.0
    private var lastLongitude = -1.0

    private var lastTargetLatitude = -1.0
    private var lastTargetLongitude = -1.0
    private var lastZoom = -1f

    private var currentUserZoneStatus: UserZoneStatusWarningModel? = null

    internal var hasAuth = false

    /**
     * Runs successAction only for a signed-in user whose solvency is neither NoCard nor
     * NoCardNoDeposit. Both requests must succeed; if either fails, handleError runs instead. The
     * loader is hidden on success, error or disposal.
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
     * Same solvency check without the profile request. On success it only warns about a missing
     * card.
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

    fun onLocationPermissionResult(requestCode: Int, hasPermission: Boolean) {
        if (hasPermission) {
            onPermissionGranted(requestCode)
        } else {
            // Permission is missing, so it is requested again.
            viewState.requestLocationPermission(requestCode)
        }
    }

    /**
     * After an explicit request, a denial is not re-requested, which avoids a prompt loop.
     */
    fun onLocationPermissionRequestResult(requestCode: Int, hasPermission: Boolean) {
        if (hasPermission) {
            onPermissionGranted(requestCode)
            viewState.getMyCoordinate()
        }
    }

    fun onLocation(location: Location?) {
        location?.let {
            // First location fix: center the camera on the user
            if (lastLatitude == -1.0 && lastLongitude == -1.0) {
                viewState.setCamera(it.latitude, it.longitude, 18)
                lastLatitude = it.latitude
                lastLongitude = it.longitude
            }

            // Updated on every fix, so the first-fix camera jump happens only once.
            lastLatitude = it.latitude
            lastLongitude = it.longitude

            LocationRepositoryProvider.instance.cacheLastLocation(MapCoordinates(lastLatitude, lastLongitude))

            val activityStatus = if (currentActivities[0]?.status != ActivityStatus.NA && currentActivities[0]?.status != ActivityStatus.BOOKING) {
                status[0] == ActivityStatus.WAITING
            } else false

            // One-shot request: the camera moves to the next fix, then the flag is cleared. The
            // zoom is rounded, so 15.6 becomes 16.
            if (isNeedUserLocation) {
                viewState.moveZoomCamera(lastLatitude, lastLongitude, lastZoom.roundToInt())
                isNeedUserLocation = false
            }
        }
    }

    fun onToolbarClick() {
        viewState.showCurrentZoneWarningDialog(currentUserZoneStatus)
    }

    fun onVehicleClick(vehicle: Vehicle) {
        Logger.writeCommonDebugLog("javaClass", "vehicleStatus=${vehicle.vehicleInfo.status}")

        if (!hasAuth) return
        // Up to three vehicles can be in WAITING at once; a tap on a fourth vehicle is ignored.
        if (currentActivities.filterNotNull().filter { it.status == ActivityStatus.WAITING }.count() >= 3) return
        // A vehicle already in a WAITING, OPENING or ORDERED activity cannot be selected again.
        if (currentActivities.filter { it?.status in listOf(ActivityStatus.WAITING, ActivityStatus.OPENING, ActivityStatus.ORDERED) }.any { it?.vehicle?.vehicleInfo?.identifier == vehicle.vehicleInfo.identifier }) return

        if (vehicle.model.orderRule?.needVerification == true) {
            when (StorageSplashRepositoryHawkImpl.getProfile()?.verificationStatus) {
                // A New profile is only alerted and selection continues; a NotApproved profile
                // stops here.
                VerificationStatus.New -> {
                    viewState.showNeedFullRegistrationAlert()
                }
                VerificationStatus.NotApproved -> {
                    viewState.showVerificationFailedDialog()
                    return
                }
            }
        }

        // The old highlight is removed before the selection is replaced, so only one vehicle stays
        // highlighted.
        currentlySelectedVehicle?.let {
            viewState.removeVehicleHighlight(mapZoomSettings.vehicleMarkersState(currentZoomLevel), it)
        }
        currentlySelectedVehicle = vehicle

        Logger.writeCommonDebugLog("selectedVehicle", "selectedVehicle=${currentlySelectedVehicle?.vehicleInfo?.identifier}")

        vehicleWasClicked = true

        viewState.highlightVehicle(vehicle)
        // Passes the status of this vehicle's activity, or NA if it has none. The index is -1 when
        // no activity holds the vehicle.
        viewState.showChosenVehicleInterface(
                currentActivities.filterNotNull().firstOrNull { it.vehicle.vehicleInfo.identifier == vehicle.vehicleInfo.identifier }?.status
                        ?: ActivityStatus.NA, currentActivities.indexOfFirst { it?.vehicle?.vehicleInfo?.identifier == vehicle.vehicleInfo.identifier })

        viewState.clearVehicleDirections(0)
        viewState.hideZoneInfo()

        loadVehicleSelectedInfo()
    }

    fun onRefreshClick() {
        viewState.clearVehicleDirections(0)
        viewState.clearVehicleDirections(1)
        viewState.clearVehicleDirections(2)
        viewState.clearVehicleDirections(3)
        viewState.clearVehicleDirections(4)
        // The map reloads only once a camera coordinate is known.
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

    fun onMapClick() {
        // Without auth, only the selection is dropped; the view is left untouched.
        if (!hasAuth) {
            currentlySelectedVehicle = null

            return
        }

        currentlySelectedVehicle?.let {
            viewState.showMainInterface(isHasMaxRents())
            viewState.removeVehicleHighlight(mapZoomSettings.vehicleMarkersState(currentZoomLevel), it)
        }

        // The camera is restored only after a vehicle tap. Resetting the flag stops later map taps
        // from moving it.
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
     * Counts every non-null activity except BOOKING and compares it with the profile limit.
     * Requires stored profile bonuses, since !! throws when they are absent.
     */
    private fun isHasMaxRents() = currentActivities.filterNotNull().filter { it.status != ActivityStatus.BOOKING }.count() == StorageRepositoryImpl.getProfileBonuses()!!.maxRateLimit

    fun onBookClick() {

        AnalyticServiceProvider.instance.logEvent(AnalyticService.Event.BookFromVehiclePanel)

        handleUserPaymentStatus {
            val currentVehicle = currentlySelectedVehicle
            if (currentVehicle != null) {

                if (currentVehicle.model.orderRule?.needVerification == true) {
                    // Both New and NotApproved block booking here, which is stricter than the
                    // check on vehicle tap.
                    if (StorageSplashRepositoryHawkImpl.getProfile()?.verificationStatus in listOf(VerificationStatus.New, VerificationStatus.NotApproved)) {
                        viewState.showNeedFullRegistrationAlert()
                        return@handleUserPaymentStatus
                    }
                }

                // A model without a type is treated as FreeFloat.
                viewState.showBookingConfirmation(currentVehicle.model.type
                        ?: VehicleModel.Type.FreeFloat, bookingsLeft, allowableBookingCountPerDay)
            }
        }
    }

}
