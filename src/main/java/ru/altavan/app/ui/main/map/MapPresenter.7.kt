package ru.altavan.app.ui.main.map

import com.google.android.gms.maps.model.LatLng
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import java.util.Date
import moxy.InjectViewState
import ru.altavan.app.Logger
import ru.altavan.app.addSchedulers
import ru.altavan.app.data.api.model.ActivitiesResponse
import ru.altavan.app.data.api.model.ActivityData
import ru.altavan.app.data.api.model.ActivityEvent
import ru.altavan.app.data.api.model.ActivityResponse
import ru.altavan.app.data.api.model.ActivityStatus
import ru.altavan.app.data.api.model.BonusesProfileResponse
import ru.altavan.app.data.api.model.DirectionsResult
import ru.altavan.app.data.api.model.LockDriver
import ru.altavan.app.data.api.model.SocketChargeResponse
import ru.altavan.app.data.api.model.SocketStatisticResponse
import ru.altavan.app.data.api.model.SocketVehicleLocationResponse
import ru.altavan.app.data.api.model.SocketWithdrawnResponse
import ru.altavan.app.data.api.model.Vehicle
import ru.altavan.app.data.api.model.VehicleModel
import ru.altavan.app.data.api.model.VehicleResponse
import ru.altavan.app.data.api.model.Zone
import ru.altavan.app.data.repository.ConfigRepositoryProvider
import ru.altavan.app.data.repository.LocationRepositoryProvider
import ru.altavan.app.data.repository.MapScaleSettings
import ru.altavan.app.data.repository.OfoLockRepositoryProvider2
import ru.altavan.app.data.repository.PaymentRepositoryProvider
import ru.altavan.app.data.storage.StorageRepositoryImpl
import ru.altavan.app.ui.base.BasePresenter
import ru.altavan.app.ui.main.insurance.InsuranceInfo

@InjectViewState
class MapPresenter : BasePresenter<MapView>() {

    //region Fields
    private val mapZoomSettings: MapScaleSettings = ConfigRepositoryProvider.instance.getMapScaleSettings()
    private var hasAuth: Boolean = false
    private var currentCoordinate: LatLng? = null
    private var lastLatitude: Double = 0.0
    private var lastLongitude: Double = 0.0
    /**
     * All five-element arrays share one slot index per rented vehicle.
     */
    private var isOrdering = arrayOfNulls<Boolean>(5)
    private var currentZoomLevel: Float = 0f
    private var currentActivities = arrayOfNulls<ActivityData>(5)
    private var lastSentActivityResponse: ActivitiesResponse? = null
    private var data: ActivityData? = null
    private var elapsedTime = 0L
    private var bookingTimer = arrayOfNulls<Disposable>(5)
    private var waitingTimer = arrayOfNulls<Disposable>(5)
    private var status = arrayOfNulls<ActivityStatus>(5)
    /**
     * -1 means no slot has been chosen yet.
     */
    private var originIndex: Int = -1
    private var bikeIndex = -1
    private var bookingsLeft: Int = 0
    private var allowableBookingCountPerDay: Int = 0
    /** Whether a rent problem was reported in this session. */
    private var problemReportedInThisSession: Boolean = false
    //endregion

    //region Updates
    // Routes an incoming update (activities, vehicle state or socket events) to the view.
    private fun handleUpdates(upd: Any) {
        // Every update is dropped until hasAuth is set.
        if (!hasAuth) return
        when (upd) {
            is ActivitiesResponse -> {
                lastSentActivityResponse = upd

                // Booking limits are taken from every response, including empty ones.
                bookingsLeft = upd.bookingsLeft
                allowableBookingCountPerDay = upd.allowableBookingCountPerDay

                // clearing bikes list
                if (!(upd.activities.any() && upd.isSocket)) {
                    // All five slots and panels are reset unless this is a socket update that
                    // carries activities. A non-socket response, or an empty socket one, is taken
                    // as the full list; a socket update with activities changes only the slots it
                    // names.
                    currentActivities.fill(null)
                    viewState.hideVehiclePanel(0)
                    viewState.hideVehiclePanel(1)
                    viewState.hideVehiclePanel(2)
                    viewState.hideVehiclePanel(3)
                    viewState.hideVehiclePanel(4)
                }
                for (activityResponse: ActivityResponse in upd.activities) {
                    // A vehicle with an unknown model gets a placeholder FreeFloat model with
                    // empty fields.
                    val vehicleModel = StorageRepositoryImpl.getVehicleModels().firstOrNull { it.id == activityResponse.bikeModelId }
                            ?: VehicleModel("", "", VehicleModel.Type.FreeFloat,  null, null)

                    var activityData = ActivityData(activityResponse, vehicleModel)

                    var index = getOriginActivityIndex(activityData.vehicle.vehicleInfo.identifier)
                    // getOriginActivityIndex returns -1 for a vehicle without a slot, which gives
                    // a null old status.
                    var oldActivityData = if (index != -1) currentActivities[index] else null
                    var oldStatus = oldActivityData?.status
                    activityData.event = ActivityEvent.determineEvent(oldStatus, activityData.status)

                    // A Created event takes the first empty slot. With all five taken this throws
                    // out of handleUpdates, and the remaining activities of this update are not
                    // processed.
                    if (activityData.event == ActivityEvent.Created) {
                        index = currentActivities.indexOfFirst { it == null }
                        if (index != -1) {
                            viewState.enableParkingFilter(false)
                            currentActivities[index] = activityData
                        } else {
                            val exc = IllegalStateException(
                                    "No free space in array for new Activity!!!" +
                                            " bike 1 = ${currentActivities[0]}" +
                                            " bike 2 = ${currentActivities[1]}" +
                                            " bike 3 = ${currentActivities[2]}" +
                                            " New bike ${activityData.vehicle.vehicleInfo.identifier}")
                            throw exc
                        }
                    } else {
                        // Any event other than Created expects the vehicle to already hold a slot;
                        // an index of -1 here would throw.
                        oldActivityData = currentActivities[index]

                        currentActivities[index] = activityData
                    }
                    val cIndex = index
                    val status = activityData.status
                    // While the lock is opening, only the booking and waiting timers of this slot
                    // are disposed and nulled. Every other status goes through stopAllTimers.
                    if (status != ActivityStatus.OPENING) {
                        stopAllTimers(cIndex)
                    } else {
                        when (cIndex) {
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

                    // NA activities skip the control panel and charge refresh because their panel
                    // is hidden below.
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

                    // The ended activity still occupies its slot until the NA branch clears it, so
                    // NA entries are filtered out of the scan count.
                    val activitiesByIndex = currentActivities.filterNotNull().filter { it.status != ActivityStatus.NA }
                    viewState.setupScanButton(activitiesByIndex.size)

                    val alarm = activityData.alarm
                    // A zone alarm takes priority over the low-battery holiday timer for the same
                    // slot.
                    if (alarm != null && alarm.isNotEmpty() && alarm.contains("Zone")) {
                        viewState.changeLowBatteryHolidayTimerToAlarmZone(index)
                    } else if (activityData.isLowBattery) {
                        if (upd.isSocket) viewState.showLowBatteryDialog(activityData)
                        // Remaining holiday minutes are paymentHolidayMinutes minus whole minutes
                        // of differenceFromNowSeconds. E.g. 15 minutes with a difference of 420 s:
                        // 420 / 60 = 7, so the timer gets 8. Low-battery activities must carry
                        // both holiday fields or the !! throws.
                        val startHolidayLeft = ((activityData.absolutePaymentHolidayStartDateTime!!.differenceFromNowSeconds) / 60).toInt()
                        val minutes = (activityData.paymentHolidayMinutes!! - startHolidayLeft)
                        startLowBatteryHolidayTimer(minutes.toLong(), index)
                    }

                    when (activityData.status) {
                        ActivityStatus.NA -> {// UI to start state
                            // The lock interface is hidden only when no other slot is still
                            // OPENING.
                            var isFinished = true
                            currentActivities.filterNotNull().forEach {
                                if (it.status == ActivityStatus.OPENING) {
                                    isFinished = false
                                }
                            }
                            if (isFinished) {
                                viewState.hideOpeningClosingLockInterface()
                            }

                            // Errors from getting the Ofo controller are ignored.
                            if (activityData.lockDriver == LockDriver.OfoLockDriver) {
                                OfoLockRepositoryProvider2.instance
                                        .getOfoLockBleController(activityData.vehicle.vehicleInfo.identifier)
                                        .addSchedulers()
                                        .subscribe({ }, { })
                            }

                            viewState.hideVehiclePanel(index)

                            // An order on an NA activity means the trip just ended, so its summary
                            // is shown.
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

                                // Offered only while elapsed time is still under the free seconds.
                                // E.g. 300 free and 120 elapsed leaves 180 > 0. The subtraction is
                                // done in Long.
                                if ((freeSeconds.toLong() - elapsedSeconds.toLong()) > 0L) {
                                    viewState.showReportProblemDialog(
                                            activityData.vehicle.vehicleInfo.identifier.replace("S.", ""))
                                }
                                getProfileInfo()
                            }
                            // The slot is freed only after the end-of-trip UI has used index, so a
                            // later Created event can reuse it.
                            currentActivities[index] = null
                            viewState.showMainInterface(isHasMaxRents())

                            hideInspectionScreen()

                            // Resets the flag so the next rent can report a problem again.
                            problemReportedInThisSession = false

                            PaymentRepositoryProvider.instance
                                    .profile
                                    .addSchedulers()
                                    .subscribe(
                                            Consumer<BonusesProfileResponse> {
                                                if (it.bonuses.value < 0) {
                                                    val limit = it.bonusAccountLimit
                                                    // Shown only when the balance is negative yet still
                                                    // above bonusAccountLimit. E.g. -50 with limit -100
                                                    // shows it; -150 does not.
                                                    if (it.bonuses.value > limit) {
                                                        viewState.showDebtDialog()
                                                    }
                                                }
                                            }, Consumer<Throwable> { handleError(it) })

                            viewState.enableParkingFilter(false)
                        }
                        ActivityStatus.BOOKING -> {// UI to booking state
                            viewState.showOrderedVehicleInterface(index, activityData.status)
                            // The route starts from the last stored position, which is 0.0, 0.0
                            // until one is set. Errors are ignored and no distance is shown.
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
                            // The value is in milliseconds: allowed minutes * 60 * 1000, minus the
                            // ms since booking, then divided by 1000 for the timer. E.g. 15 min
                            // allowed, booked 5 min ago: 900000 - 300000 = 600000 ms, so 600 s. An
                            // expired booking gives a negative value.
                            val totalSeconds: Long = activityData.allowableBookingTimeMinutes * 60 * 1000L
                            val diffInMs: Long = totalSeconds - (Date().time - activityData.bookingsTime!!.time)

                            startBookingTimer(diffInMs / 1000, index)
                        }
                        ActivityStatus.ORDERED -> {// UI to ordered state
                            // When the lock has just opened, the vehicle screen is turned on
                            // instead of the ride interface, and isOrdering is left unchanged.
                            if (activityData.event == ActivityEvent.LockOpened) {
                                turnOnVehicleScreen(activityData)
                            } else {
                                viewState.showRideInterface(index, activityData.status, isHasMaxRents(), activityData.isLowBattery, activityData.alarm)
                                isOrdering[index] = true
                            }
                            data = activityData
                            originIndex = index
                            elapsedTime = (Date().time - activityData.order!!.startDateTimeUtc.time) / 1000L
                            bikeIndex = index
                            if (activityData.statistics != null) {
                                // The division applies to 1000f, so e.g. a distance of 2500
                                // becomes 2.5.
                                viewState.updateRideStatistics(activityData.statistics!!.distance / 1000.0.toFloat(), activityData.statistics!!.kcal.toInt(), activityData.vehicle, index)
                                // Statistics are expected to come with bonusWithdrawnMoney; a null
                                // value throws here.
                                viewState.updateRidePrice(index, activityData.bonusWithdrawnMoney!!.valueFormatted)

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
                            // An unconfirmed wait shows the rent control panel instead of the ride
                            // interface, and the ride timer is not restarted.
                            if (activityData.waitingNotConfirmed) {
                                viewState.showRentControlPanel(activityData)
                            } else {
                                isOrdering[index] = false
                                viewState.showRideInterface(index, activityData.status, isHasMaxRents(), activityData.isLowBattery, activityData.alarm)

                                if (activityData.statistics != null) {
                                    viewState.updateRideStatistics(
                                            activityData.statistics!!.distance / 1000.0.toFloat(),
                                            activityData.statistics!!.kcal.toInt(),
                                            activityData.vehicle,
                                            index)
                                    viewState.updateRidePrice(index, activityData.bonusWithdrawnMoney!!.valueFormatted)
                                    viewState.updateRideTime((Date().time - activityData.order!!.startDateTimeUtc.time) / 1000L, index)

                                    startOrderTimer((Date().time - activityData.order!!.startDateTimeUtc.time) / 1000L, index)
                                }
                            }
                        }
                    }
                    // Directions are cleared for every state except NA, BOOKING and unconfirmed
                    // WAITING, and only for slots 0 to 2.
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
                    var filteredInsideNoParkingEndZone: Zone?

                    filteredInsideNoParkingEndZone = isRentTransportInsideAnyEndZone(
                            LatLng(
                                    activityData.vehicle.vehicleInfo.location.latitude,
                                    activityData.vehicle.vehicleInfo.location.longitude))

                    viewState.updateActivityData(activityData, filteredInsideNoParkingEndZone)
                }
                // refresh bikes on map
                if (currentCoordinate != null) {
                    // Markers are reloaded once, after all activities are processed, with refresh
                    // = false.
                    loadMap(currentCoordinate!!, refresh = false)
                }

                // Three parallel lists, one entry per insured slot: insuranceNum gets the vehicle
                // identifier, bikeNum the insurance number, orderIds the order id. A null
                // insurance number is added as "" so the lists stay the same length.
                val insuranceNum: ArrayList<String> = ArrayList()
                val bikeNum: ArrayList<String> = ArrayList()
                val orderIds: ArrayList<String> = ArrayList()
                for (activity in currentActivities) {
                    if (activity?.order?.withInsurance == true) {
                        insuranceNum.add(activity.vehicle.vehicleInfo.identifier)
                        bikeNum.add(
                                if (activity.order!!.insuranceNum == null) ""
                                else activity.order!!.insuranceNum!!
                        )
                        orderIds.add(activity.order!!.id)
                    }
                }
                if (insuranceNum.isNotEmpty()) {
                    viewState.showInsuranceBtn(true, InsuranceInfo(insuranceNum, bikeNum, orderIds))
                } else {
                    viewState.showInsuranceBtn(false, null)
                }
            }
            is VehicleResponse -> {
                // singleOrNull yields null when no model or more than one model has this id, and
                // then the state update is dropped.
                val vehicleModel = StorageRepositoryImpl.getVehicleModels().singleOrNull { it.id == upd.modelId}
                if (vehicleModel?.type != null) {
                    Logger.writeMultiRentLog("Event = bike.state; bike number = ${(upd).identifier}")
                    // Rented vehicles of all occupied slots are passed along with the updated
                    // vehicle.
                    viewState.updateVehicleState(Vehicle(upd, vehicleModel), currentActivities.map { it?.vehicle }.filterNotNull().toTypedArray(), mapZoomSettings.vehicleMarkersState(currentZoomLevel))
                }
            }
            is SocketVehicleLocationResponse -> {
                var activityData: ActivityData? = null
                // Location updates apply only to vehicles that hold a slot. The stored vehicleInfo
                // is changed in place.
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
                Logger.writeMultiRentLog("Event = activity.withdrawn; Index = ${getOriginActivityIndex(upd.bikeIdentifier)}; bike number = ${upd.bikeIdentifier}")
                // update the current price of trip in real time
                viewState.updateRidePrice(getOriginActivityIndex(upd.bikeIdentifier), upd.bonusWithdrawnMoney.valueFormatted)
            }
            is SocketStatisticResponse -> {
                val activityData: ActivityData? = currentActivities[getOriginActivityIndex(upd.bikeIdentifier)]
                if (activityData != null) {
                    viewState.updateRideStatistics(upd.statistic.distance / 1000.0.toFloat(), upd.statistic.kcal.toInt(), activityData.vehicle, getOriginActivityIndex(upd.bikeIdentifier))
                }
            }
            is SocketChargeResponse -> {
                Logger.writeMultiRentLog("Event = activity.charge; Index = ${getOriginActivityIndex(upd.identifier)}; vehicle number = ${upd.identifier}")
                // update the charge of vehicle trip
                viewState.updateChargeInfo(getOriginActivityIndex(upd.identifier), currentActivities[getOriginActivityIndex(upd.identifier)]?.vehicle,
                        upd.charge, ConfigRepositoryProvider.instance.isNeedShowPowerReserveInKm())
            }
        }
    }
    //endregion
}
