package ru.altavan.app.ui.main.map

import io.reactivex.disposables.Disposable
import moxy.InjectViewState
import ru.altavan.app.addSchedulers
import ru.altavan.app.data.api.model.ActivityData
import ru.altavan.app.data.api.model.MapCoordinates
import ru.altavan.app.data.api.model.ShowMethod
import ru.altavan.app.data.api.model.Vehicle
import ru.altavan.app.data.api.model.VehicleModel
import ru.altavan.app.data.api.model.Zone
import ru.altavan.app.data.repository.MapScaleSettings
import ru.altavan.app.data.repository.NewsRepositoryProvider
import ru.altavan.app.data.repository.OrderingRepositoryProvider
import ru.altavan.app.data.repository.ScooterOrderingRepositoryProvider
import ru.altavan.app.ui.base.BasePresenter

@InjectViewState
class MapPresenter : BasePresenter<MapView>() {

    companion object {
        /**
         * These are matched as substrings of the error message, not compared exactly.
         */
        private const val DEBT_ALERT_MESSAGE = "DebtFound"
        private const val DEPOSIT_NOT_ENOUGH_MESSAGE = "DepositNotEnough"
    }

    private var bonusZoneToGo: Zone? = null
    private var bookingsLeft = 0
    private var currentlySelectedVehicle: Vehicle? = null
    private var data: ActivityData? = null
    private var updatesDisposable: Disposable? = null
    /**
     * Both start at 0.0 and are sent unchanged with booking and resume requests until they are
     * updated.
     */
    private var lastLatitude = 0.0
    private var lastLongitude = 0.0
    private lateinit var bookingTimer: Array<Disposable?>
    private lateinit var lowBatteryHolidayTimer: Array<Disposable?>
    private lateinit var currentActivities: Array<ActivityData?>

    private val mapZoomSettings = MapScaleSettings()

    fun onBookingConfirmed() {
        currentlySelectedVehicle?.let {
            // The booking error is matched by substrings of the server message. A message
            // containing neither marker only hides the loading state. doOnError runs before
            // handleError, so both run for the same error.
            val error: (Throwable) -> Unit = { throwable ->
                viewState.hideLoading()

                when {
                    throwable.message!!.contains(DEPOSIT_NOT_ENOUGH_MESSAGE) ->
                        viewState.showDepositNotEnoughDialog()

                    throwable.message!!.contains(DEBT_ALERT_MESSAGE) ->
                        viewState.showDebtDialog()
                }
            }

            // Only FreeFloat and Scooter send a request. Any other type leaves the selection
            // untouched and shows nothing.
            when (it.model.type) {
                VehicleModel.Type.FreeFloat ->
                    OrderingRepositoryProvider.instance.bookBike(it.vehicleInfo.identifier, lastLatitude, lastLongitude)
                            .addSchedulers()
                            .doOnError(error)
                            .subscribe({
                                // After every successful booking, each important news item marked
                                // Everybook is shown, whichever vehicle type was booked.
                                showEveryBookNews()
                            }, this::handleError)

                VehicleModel.Type.Scooter ->
                    ScooterOrderingRepositoryProvider.getInstance().book(it.vehicleInfo.identifier, MapCoordinates(lastLatitude, lastLongitude))
                            .addSchedulers()
                            .doOnError(error)
                            .subscribe({
                                showEveryBookNews()
                            }, this::handleError)
            }
        }
    }

    private fun showEveryBookNews() {
        NewsRepositoryProvider.instance.importantNews
                .filter { it.showMethod == ShowMethod.Everybook }
                .forEach {
                    viewState.showImportantNews(it)
                }
    }

    fun onCancelBookClick(vehicleIndex: Int) {
        viewState.showBookingCancelConfirmation(bookingsLeft, vehicleIndex)
    }

    fun onBookingCancelConfirmed(bikeIndex: Int) {
        // Indices outside 0..4 give null, so the cancel request is never sent and nothing changes.
        val cancelledVehicle = if (bikeIndex in 0..4) currentActivities[bikeIndex]?.vehicle else null
        cancelledVehicle?.let { vehicle ->
            val action: () -> Unit = {
                viewState.removeVehicleHighlight(mapZoomSettings.vehicleMarkersState(getCurrentZoomLevel()), vehicle)
                viewState.hideSelectedVehiclePanel()
                when (bikeIndex) {
                    // This runs only after the server confirms the cancellation, so on error the
                    // slot and its route stay on the map.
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
            }
        }
    }

    /**
     * Each booking slot's timers are stopped before the updates subscription is released and the
     * base presenter is torn down.
     */
    override fun onDestroy() {
        for (i in bookingTimer.indices) {
            stopAllTimers(i)
        }

        stopLowBatteryHolidayTimers()
        updatesDisposable?.dispose()
        updatesDisposable = null

        super.onDestroy()
    }

    private fun stopLowBatteryHolidayTimers() {
        lowBatteryHolidayTimer.forEach {
            it?.dispose()
        }
    }

    fun onWaitOrderClick(vehicle: Vehicle) {
        // The loading indicator shows while the request is pending and is hidden on both success
        // and error.
        OrderingRepositoryProvider.instance.confirmWaiting(vehicle.vehicleInfo.identifier)
                .addSchedulers()
                .doOnSubscribe { viewState.showLoading() }
                .doFinally { viewState.hideLoading() }
                .subscribe({}, this::handleError)
    }

    fun onResumeActivityClick(bikeIndex: Int) {
        // Unlike cancellation, there is no range check here, so bikeIndex must be a valid index
        // into currentActivities.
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
            }
        }
    }

    fun onGoToZoneClick(bikeNumber: String, zone: Zone?) {
        // This always goes through the bike ordering repository, whatever the vehicle type.
        OrderingRepositoryProvider.instance.resumeActivity(bikeNumber, lastLatitude, lastLongitude)
                .addSchedulers()
                .doOnSubscribe { viewState.showLoading() }
                .doFinally { viewState.hideLoading() }
                .subscribe({
                    // The zone is stored only after the server accepts the resume. On error the
                    // previous bonusZoneToGo is kept.
                    bonusZoneToGo = zone
                }, this::handleError)
    }

}
