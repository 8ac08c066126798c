package ru.altavan.app.ui.main.map

import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.VisibleRegion
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.zipWith
import java.util.concurrent.TimeUnit
import moxy.InjectViewState
import ru.altavan.app.addSchedulers
import ru.altavan.app.data.api.model.ActivityData
import ru.altavan.app.data.api.model.Vehicle
import ru.altavan.app.data.repository.MapScaleSettings
import ru.altavan.app.data.repository.OrderingRepositoryProvider
import ru.altavan.app.data.repository.ScooterOrderingRepositoryProvider
import ru.altavan.app.ui.base.BasePresenter
import ru.altavan.app.utils.getDistance

@InjectViewState
class MapPresenter(
    private val mapZoomSettings: MapScaleSettings
) : BasePresenter<MapView>() {

    lateinit var mapVisibleRegion: VisibleRegion
    private var currentCoordinate: LatLng? = null
    private var data: ActivityData? = null
    private val disposables = CompositeDisposable()
    // One timer slot per activity index (0..4)
    private val bookingTimer = arrayOfNulls<Disposable>(5)
    private val lowBatteryHolidayTimer = arrayOfNulls<Disposable>(5)
    var hasAuth = false
    private var isParkingFilterEnabled = false
    /**
     * Holds up to five activities by index. A null slot means no activity, and its vehicle is left
     * out of the highlighted set.
     */
    private var currentActivities = arrayOfNulls<ActivityData>(5)
    var hasNetworkConnection = false

    /** Start beep for selected activity  */
    fun onBeepClick(bikeIndex: Int) {
        // An empty slot does nothing. An index outside 0..4 throws ArrayIndexOutOfBoundsException.
        currentActivities[bikeIndex]?.let {
            // The beep request sends the vehicle's stored location together with its identifier.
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

    fun loadMap(coordinate: LatLng, refresh: Boolean) {
        this.currentCoordinate = coordinate
        val map = ArrayList<Vehicle>()
        // mapVisibleRegion must be assigned before this call, or the lateinit access throws.
        val center = mapVisibleRegion.latLngBounds.center
        // The radius runs from the centre to a corner of the visible region, so the query circle
        // covers the whole screen.
        val currentDistance = mapVisibleRegion.latLngBounds.center.getDistance(mapVisibleRegion.farLeft)
        // zipWith waits for both lists, so one failing request sends the error to handleError and
        // leaves the current markers in place.
        disposables.add(
                OrderingRepositoryProvider.instance
                        .getFreeBicyclesV4(center.latitude,
                                center.longitude,
                                currentDistance)
                        .zipWith(ScooterOrderingRepositoryProvider.getInstance()
                                .getFreeScootersV4(center.latitude, center.longitude, currentDistance))
                        .map {
                            // Merge free bicycles and free scooters into one list
                            map.addAll(it.first)
                            map.addAll(it.second)
                            map
                        }
                        .addSchedulers()
                        .subscribe({
                            // Clears the old markers before drawing, so a reload never shows
                            // duplicates.
                            viewState.removeVehicleMarkers()
                            viewState.showVehiclesOnMap(it,
                                    currentActivities.mapNotNull { it?.vehicle }.toTypedArray(),
                                    isParkingFilterEnabled,
                                    mapZoomSettings.vehicleMarkersState(currentZoomLevel))
                            onMapZoomed(currentZoomLevel, true)
                            // With no activity in slot 0, any route drawn for it is removed.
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

    private fun subscribeVehicleZone(zone: String) {
        // Without auth or a connection the zone subscription is skipped silently and is not
        // retried here.
        if (hasAuth && hasNetworkConnection) {
            OrderingRepositoryProvider.instance.subscribeFilterVehicle(zone)
        }
    }

    private fun unsubscribeVehicleZone(zone: String) {
        // Uses the same auth and network check as subscribeVehicleZone, so a skipped subscribe is
        // matched by a skipped unsubscribe.
        if (hasAuth && hasNetworkConnection) {
            OrderingRepositoryProvider.instance.unsubscribeFilterVehicle(zone)
        }
    }

    private fun startBookingTimer(timeLeft: Long, bikeIndex: Int) {
        // Only indexes 0..4 have a branch. Any other index starts no timer and leaves every slot
        // untouched.
        when (bikeIndex) {
            0 -> {
                // Stops this slot's earlier countdown first, so a restart never leaves two timers
                // writing to the same index.
                bookingTimer[0]?.dispose()
                // Emits 0..timeLeft-1 once per second, the first at once, and maps them to a
                // countdown. With timeLeft = 3 the view gets 3, 2, 1 and never 0. A count of 0
                // emits nothing, and a negative count makes intervalRange throw.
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

    private fun startLowBatteryHolidayTimer(minutesLeft: Long, activityIndex: Int) {
        when (activityIndex) {
            0 -> {
                // Disposed before the check, so an expired or zero value still stops the old
                // countdown.
                lowBatteryHolidayTimer[0]?.dispose()
                if (minutesLeft > 0) {
                    // Same countdown as the booking timer but in minutes. With minutesLeft = 2 the
                    // view gets 2 at once and 1 a minute later.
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
}
