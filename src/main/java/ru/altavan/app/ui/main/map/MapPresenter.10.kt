package ru.altavan.app.ui.main.map

import io.reactivex.exceptions.CompositeException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.TimeoutException
import javax.net.ssl.SSLException
import moxy.InjectViewState
import ru.altavan.app.addSchedulers
import ru.altavan.app.data.api.exception.NeedUpgradeDepositException
import ru.altavan.app.data.api.model.ActivityData
import ru.altavan.app.data.api.model.ActivityStatus
import ru.altavan.app.data.api.model.VehicleFinishPhoto
import ru.altavan.app.data.api.model.VehicleModel
import ru.altavan.app.data.api.model.VehiclePhotoType
import ru.altavan.app.data.api.model.Zone
import ru.altavan.app.data.repository.LocationRepositoryProvider
import ru.altavan.app.data.repository.OrderingRepositoryProvider
import ru.altavan.app.data.repository.ScooterOrderingRepositoryProvider
import ru.altavan.app.data.repository.ZoneRepositoryProvider
import ru.altavan.app.data.storage.StorageSplashRepositoryHawkImpl
import ru.altavan.app.logToCrashlytics
import ru.altavan.app.ui.base.BasePresenter

@InjectViewState
class MapPresenter : BasePresenter<MapView>() {

    private var inspectedActivity: ActivityData? = null
    private var isNeedUserLocation: Boolean = false
    private var isParkingFilterEnabled: Boolean = false
    private var currentZoomLevel: Float = 0f
    private lateinit var status: Array<ActivityStatus>
    private lateinit var currentActivities: Array<ActivityData?>
    /**
     * Reading this before onFilterChanged assigns it throws UninitializedPropertyAccessException.
     */
    private lateinit var filteredVehicleTypes: Set<VehicleModel.Type>

    /**
     * The zones load on first use and block the calling thread until the request finishes. Later
     * calls reuse the list for the life of this presenter, even if the zones change. If the load
     * throws, the error reaches the caller, and the next access tries again.
     */
    private val endZonesCache: List<Zone> by lazy {
        ZoneRepositoryProvider.getInstance()
                .suspendableGetZones()
                .blockingGet()
    }

    /**
     * Deposit errors open a dialog and network-level errors are only logged. Everything else falls
     * through to the base handling.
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
                // Each wrapped error goes through the same rules on its own. Two deposit errors
                // show two dialogs, while network errors among them are only logged.
                rootError.exceptions.forEach { exception ->
                    errorHandler(exception)
                }
            }
            else -> {
                errorHandler(rootError)
            }
        }
    }

    fun onOrderControlPanelClick(activityIndex: Int) {
        // The index must lie within currentActivities. A null slot makes the click do nothing.
        val currentActivity = currentActivities[activityIndex] ?: return
        // A null or empty alarm counts as needing the dialog. Any alarm containing "Zone"
        // suppresses it, so a zone alarm is not masked by a battery warning.
        val needLowBatteryDialogShow = currentActivity.alarm.isNullOrEmpty() || currentActivity.alarm.contains("Zone").not()

        if (currentActivity.isLowBattery && needLowBatteryDialogShow) {
            viewState.showLowBatteryDialog((currentActivity))
            return
        }

        when (currentActivity.vehicle.model.type) {
            // Unlike scooters, an ORDERED free-float rental opens the finish help dialog instead
            // of the control panel.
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

    fun onShowLastVehiclePhotosClick() {
        inspectedActivity?.lastVehiclePhotos?.let {
            viewState.showLastVehiclePhotos(it)
        }
    }

    fun onParkingFilterClick(checked: Boolean) {
        isParkingFilterEnabled = checked
        // The zoom level has not changed, so forceUpdate is passed to rerun the map update with
        // the new parking filter.
        onMapZoomed(currentZoomLevel, forceUpdate = true)
    }

    fun onFilterChanged(filteredVehicleTypes: Set<VehicleModel.Type>) {
        this.filteredVehicleTypes = filteredVehicleTypes

        viewState.apply {
            // An empty set means no filter, so the button shows as inactive.
            if (filteredVehicleTypes.isNotEmpty()) {
                setupVehicleTypeFilterButton(true)
            } else {
                setupVehicleTypeFilterButton(false)
            }
        }

        // The zoom level has not changed, so forceUpdate is passed to rerun the map update with
        // the new type filter.
        onMapZoomed(currentZoomLevel, forceUpdate = true)
    }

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
                        .getCachedScooters()
                        .filter {
                            // Scooter identifiers carry an "S." prefix, so excluding bike number
                            // "123" also excludes scooter "S.123".
                            it.vehicleInfo.identifier != "S.${exceptVehicleNumber}"
                        }
        }

        val vehicles = when (vehicleType) {
            // A null type searches both kinds. Any other type yields an empty list, so nothing is
            // opened.
            null -> bikes + scooters
            VehicleModel.Type.FreeFloat -> bikes
            VehicleModel.Type.Scooter -> scooters
            else -> emptyList()
        }

        // minBy returns null on an empty list, so no vehicle is opened when none remain after
        // exclusion.
        vehicles
                .minBy {
                    LocationRepositoryProvider
                            .instance
                            .distanceToLocation(
                                    location = it.vehicleInfo.location
                            )
                }?.let {
                    onVehicleClick(it)
                }
    }

    fun onShowNearestParkingClick(activity: ActivityData) {
        endZonesCache
                .filter {
                    // Only zones that allow parking for this vehicle model count. If none match,
                    // nothing is loaded.
                    it.zoneInfo.parkingForModels.contains(activity.vehicle.model.id)
                }
                .minBy {
                    LocationRepositoryProvider
                            .instance
                            .distanceToLocation(
                                    location = it.zoneInfo.center
                            )
                }?.let {
                    loadDataZone(it)
                }
    }

    fun onRentFinishClick(activityData: ActivityData) {
        // One location reading is sent for either vehicle kind.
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
                                        base64 = "noPhoto",
                                        type = VehiclePhotoType.General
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
                            // Errors go through handleError, so dropped connections finish
                            // silently apart from logging.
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
                                        base64 = "noPhoto",
                                        type = VehiclePhotoType.General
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

    fun onPause() {
        isNeedUserLocation = true
    }

    fun drawUseZonesCluster() {
        StorageSplashRepositoryHawkImpl
                .getUsesZones()
                .forEach { zone ->
                    viewState.drawUseZone(zone)
                }
    }
}
