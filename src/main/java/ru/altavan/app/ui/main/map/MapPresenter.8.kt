package ru.altavan.app.ui.main.map

import android.os.Handler
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.PolyUtil
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Consumer
import io.reactivex.disposables.Disposable
import java.util.Date
import moxy.InjectViewState
import ru.altavan.app.App
import ru.altavan.app.R
import ru.altavan.app.addSchedulers
import ru.altavan.app.data.api.model.AbsoluteDateTime
import ru.altavan.app.data.api.model.ActivityData
import ru.altavan.app.data.api.model.ActivityStatus
import ru.altavan.app.data.api.model.DirectionsResult
import ru.altavan.app.data.api.model.RatesResponse
import ru.altavan.app.data.api.model.Vehicle
import ru.altavan.app.data.api.model.VehicleModel
import ru.altavan.app.data.api.model.Zone
import ru.altavan.app.data.repository.ConfigRepositoryProvider
import ru.altavan.app.data.repository.LocationRepositoryProvider
import ru.altavan.app.data.repository.PaymentRepositoryProvider
import ru.altavan.app.data.repository.ProfileRepositoryProvider
import ru.altavan.app.data.storage.StorageRepositoryImpl
import ru.altavan.app.domain.ScooterUsageInstructionInteractor
import ru.altavan.app.ui.base.BasePresenter

@InjectViewState
class MapPresenter : BasePresenter<MapView>() {

    /**
     * There are two activity slots, indices 0 and 1, and either may be null.
     */
    var currentActivities = arrayOfNulls<ActivityData?>(2)
    var elapsedTime = 0L
    var originIndex = 0
    var bikeIndex = 0
    private var currentlySelectedVehicle: Vehicle? = null
    private var data: ActivityData? = null
    private var endZoneList = ArrayList<Zone>()
    private var lastLatitude = 0.0
    private var lastLongitude = 0.0
    private var inspectionTimer: Disposable? = null
    private var countTrips: Int = 0
    private var bonusZoneToGo: Zone? = null
    internal var hasAuth = false

    private fun isRentTransportInsideAnyEndZone(coordinate: LatLng): Zone? {
        var zone: Zone? = null
        val points = ArrayList<LatLng>()

        for (it in endZoneList) {
            // The same points list is reused for every zone, so it must be cleared before it is
            // refilled.
            points.clear()
            it.zoneInfo.coordinates.mapTo(points) {
                LatLng(it.latitude, it.longitude)
            }
            // Later matches overwrite earlier ones, so the last zone in endZoneList that has an
            // endRule wins. The result is null when the list is empty or no zone contains the
            // point.
            if (it.paymentZone.endRule != null && PolyUtil.containsLocation(coordinate, points, false)) {
                zone = it
            }
        }

        return zone
    }

    private fun turnOnVehicleScreen(activityData: ActivityData){
        viewState.showOpenedLockInterface(activityData.vehicle)
        // The help instruction appears 2000 ms after the opened lock interface.
        Handler().postDelayed({viewState.showScooterRentHelpInstruction(activityData )},2000)
    }

    fun startInspectionMode() {
        data?.let {
            startOpenedLockTimer(originIndex, it)
            if (it.statistics != null) {
                viewState.updateRideStatistics(it.statistics!!.distance / 1000, it.statistics!!.kcal, it.vehicle, originIndex)
                // This throws if statistics exist while bonusWithdrawnMoney is null.
                viewState.updateRidePrice(originIndex, it.bonusWithdrawnMoney!!.valueFormatted)
                startOrderTimer(elapsedTime, bikeIndex)
            }
        }
    }

    fun hideInspectionScreen() {
        // This does nothing if no inspection timer was started.
        inspectionTimer?.dispose()
        viewState.hideInspectionScreen()
    }

    /**
     * The returned index counts only non-null slots. If slot 0 is null and slot 1 matches, this
     * returns 0. It returns -1 when nothing matches.
     */
    private fun getOriginActivityIndex(bikeIdentifier: String): Int {
        currentActivities.filterNotNull().forEachIndexed { index, activityData ->
            if (activityData.vehicle.vehicleInfo.identifier == bikeIdentifier) return index
        }
        return -1
    }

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
        viewState.showRideInterface(bikeIndex = bikeIndex,
                status = activityData.status,
                max = isHasMaxRents(),
                timerVisible = false,
                alarm = activityData.alarm)
        // Only scooters get an instruction here; other types show none.
        when (activityData.vehicle.model.type) {
            VehicleModel.Type.Scooter -> {
                if (ScooterUsageInstructionInteractor.isNeedShowInstruction()) viewState.showScooterInstruction()
            }
        }
        // Nothing below runs unless the order has a start time.
        activityData.order?.takeIf { it.startDateTimeUtc != null }?.let { order ->
            val inspectionModeRemainingTime =
                if (activityData.absoluteOrderingStartDateTime != null)
                    // With no absolute ordering start, the remaining time is 0, so the code takes
                    // the post-inspection branch.
                    inspectionModeRemainingTime(order.startDateTimeUtc, activityData.absoluteOrderingStartDateTime)
                else
                    0L

            // A positive value means the free period is still running, so the inspection timer
            // starts. Otherwise the bonus zone is loaded and any scooter lock code is shown.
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
        // Null dates count as 0 ms. With an order start of 1_000_000 ms, rateFreeSeconds = 300 and
        // a local time of 1_100_000 ms, this gives 200_000 ms, which returns as 200 s. The result
        // turns negative once the free period has passed.
        val freeStrokeTimeInSeconds = (startOrderTime + (StorageRepositoryImpl.getProfileBonuses()!!.rateFreeSeconds * 1000)) - localTime
        StorageRepositoryImpl.getProfileBonuses()!!.rateFreeSeconds
        absoluteDateTime!!.differenceFromNowSeconds
        // Integer division drops the remainder, so 1_999 ms left returns 1 s.
        return freeStrokeTimeInSeconds / 1000
    }

    private fun loadDirections(focusArea: Boolean) {
        // A failed address lookup becomes an error text so the zip can still emit. A failed
        // directions request goes to the error callback instead, and nothing is shown.
        currentlySelectedVehicle?.let { bike ->
            addSchedulers(LocationRepositoryProvider.instance
                    .getPlaceName(bike.vehicleInfo.location.latitude, bike.vehicleInfo.location.longitude, true)
                    .onErrorReturn { App.context.getString(R.string.get_address_error_text) }
                    .zipWith(LocationRepositoryProvider.instance
                            .getDirections(lastLatitude, lastLongitude, bike.vehicleInfo.location.latitude, bike.vehicleInfo.location.longitude),
                            BiFunction<String, DirectionsResult, Pair<String, DirectionsResult>> { placeName, directionsResult ->
                                Pair(placeName, directionsResult)
                            }))
                    .subscribe({
                        // Directions at index 0 are cleared before new info is shown, so stale
                        // routes do not stay on the map.
                        viewState.clearVehicleDirections(0)
                        viewState.showVehicleDirectionsInfo(bike, it.second.duration, it.first, it.second.distance,0)
                        // Routes are drawn only up to 100 km
                        if (it.second.distance <= 100000) {
                            viewState.drawVehicleDirections(it.second.points)
                            // Focusing happens only for a route that was actually drawn.
                            if (focusArea) {
                                viewState.focusArea(it.second.points)
                            }
                        }
                    }, { it.printStackTrace() })
        }
    }

    private fun loadVehicleSelectedInfo() {
        currentlySelectedVehicle?.let { vehicle ->
            val vehicleModel =
                    StorageRepositoryImpl.getVehicleModels().find { vehicle.vehicleInfo.modelId == it.id }

            // The rate comes from the first use zone only. It is null when the model is not stored
            // or the vehicle is outside all use zones.
            val ratesResponce: RatesResponse? =
                    if (vehicleModel != null && vehicle.vehicleInfo.insideUseZones.isNotEmpty()) PaymentRepositoryProvider.instance
                            .getUseRate(vehicleModel.id, vehicle.vehicleInfo.insideUseZones.first())
                    else null
            // A placeholder with loading text and zero duration and distance is shown first. It is
            // replaced once the address and directions arrive.
            viewState.showVehicleSelectedInfo(vehicle = vehicle,
                    vehicleDuration = 0,
                    vehicleFrom = App.context.getString(R.string.loading_text),
                    vehicleDistance = 0,
                    rates = ratesResponce,
                    vehicleModel = vehicleModel,
                    need_show_zapas_hod_in_km = ConfigRepositoryProvider.instance.isNeedShowPowerReserveInKm(),
                    max_zaryad = ConfigRepositoryProvider.instance.getMaxBatteryPercentage(),
                    good_zaryad = ConfigRepositoryProvider.instance.getGreenCharge(),
                    middle_zaryad = ConfigRepositoryProvider.instance.getYellowCharge(),
                    need_show_zaryad_in_proc = ConfigRepositoryProvider.instance.isShowFbCharge())

            addSchedulers(LocationRepositoryProvider.instance
                    .getPlaceName(vehicle.vehicleInfo.location.latitude, vehicle.vehicleInfo.location.longitude, true)
                    .onErrorReturn { App.context.getString(R.string.get_address_error_text) }
                    .zipWith(LocationRepositoryProvider.instance
                            .getDirections(lastLatitude, lastLongitude, vehicle.vehicleInfo.location.latitude, vehicle.vehicleInfo.location.longitude),
                            BiFunction<String, DirectionsResult, Pair<String, DirectionsResult>> { placeName, directionsResult ->
                                Pair(placeName, directionsResult)
                            }))
                    .subscribe({
                        viewState.showVehicleSelectedInfo(vehicle = vehicle,
                                vehicleDuration = it.second.duration,
                                vehicleFrom = it.first,
                                vehicleDistance = it.second.distance,
                                rates = ratesResponce,
                                vehicleModel = vehicleModel,
                                need_show_zapas_hod_in_km = ConfigRepositoryProvider.instance.isNeedShowPowerReserveInKm(),
                                max_zaryad = ConfigRepositoryProvider.instance.getMaxBatteryPercentage(),
                                good_zaryad = ConfigRepositoryProvider.instance.getGreenCharge(),
                                middle_zaryad = ConfigRepositoryProvider.instance.getYellowCharge(),
                                need_show_zaryad_in_proc = ConfigRepositoryProvider.instance.isShowFbCharge())
                    }, { it.printStackTrace() })
        }
    }

    fun centerBike() {
        // Only the activity in slot 0 is centred; slot 1 is ignored.
        if (currentActivities[0] != null) {
            viewState.centerVehicleLocation(currentActivities[0]!!.vehicle.vehicleInfo.location.latitude,
                    currentActivities[0]!!.vehicle.vehicleInfo.location.longitude)
        }
    }

    fun getProfileInfo() {
        // Without auth, no request is made and the view is left unchanged.
        if (hasAuth) {
            addSchedulers(ProfileRepositoryProvider.getInstance().getProfile())
                    .subscribe(Consumer { profileResponse ->
                        profileResponse?.let {
                            // This throws if statisticsResponse or its tripCount is null.
                            countTrips = it.statisticsResponse?.tripCount!!
                            viewState.showProfile(profileResponse.phoneNumber, profileResponse.statisticsResponse?.distance,
                                    profileResponse.statisticsResponse?.kcal, profileResponse.statisticsResponse?.tripCount,
                                    profileResponse.relativePhotoUrl)
                            viewState.setRegistrationState(determineUserRegistrationState(profileResponse))
                            App.setPhoneForSupportMessage(profileResponse.phoneNumber)
                        }

                    }, ::handleError)
        }
    }

    fun getBonusInfo() {
        // Without auth, bonuses are not requested.
        if (hasAuth) {
            addSchedulers(PaymentRepositoryProvider.instance.getProfile())
                    .subscribe(Consumer { bonusesProfileResponse ->
                        bonusesProfileResponse?.let {
                            viewState.showBonuses(bonusesProfileResponse.bonuses.valueFormatted)
                        }
                    }, ::handleError)
        }
    }

}
