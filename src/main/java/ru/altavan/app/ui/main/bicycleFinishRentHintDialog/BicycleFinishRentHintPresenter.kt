/*
 * Drives a dialog that shows where and how a bicycle rental can be finished. onAttach loads the
 * finish-zone condition through the rent interactor, sends it to the view, then reloads it every
 * three seconds. If the vehicle uses the OFO lock driver or has a BLE controller registered for
 * its identifier, that controller is fetched once and its lock events are listened to; otherwise
 * the Bluetooth button is hidden. onDestroy stops the polling and removes the listener.
 */
package ru.altavan.app.ui.main.bicycleFinishRentHintDialog

import android.util.Log
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import java.util.concurrent.TimeUnit
import moxy.InjectViewState
import ru.altavan.app.Logger
import ru.altavan.app.addSchedulers
import ru.altavan.app.data.api.model.ActivityData
import ru.altavan.app.data.api.model.LockDriver
import ru.altavan.app.data.api.model.RentFinishingZoneCondition
import ru.altavan.app.data.repository.OfoLockRepositoryProvider2
import ru.altavan.app.data.repository.OrderingRepositoryProvider
import ru.altavan.app.domain.RentInteractorProvider
import ru.altavan.app.ofoBleLockController.OfoBleController2
import ru.altavan.app.ui.base.BaseDialogPresenter
import ru.altavan.app.ui.main.rentControlDialog.CommandWaitOrResume

@InjectViewState
class BicycleFinishRentHintPresenter: BaseDialogPresenter<BicycleFinishRentHintView>() {

    private lateinit var rentFinishingZoneCondition: RentFinishingZoneCondition

    /**
     * Set first thing in onAttach; the interval and onOpenLockClick read it, so they must not run
     * before onAttach.
     */
    private lateinit var activityData: ActivityData

    private var updateInterval: Disposable? = null
    private var bleCommandTimer: Disposable? = null

    /**
     * Only Resume makes onConnectionReady open the lock; it is set back to None there so one
     * Resume opens the lock once.
     */
    private var command: CommandWaitOrResume = CommandWaitOrResume.None

    /**
     * Stays null until the controller request in onAttach succeeds; the null check there keeps a
     * later attach from fetching it and adding the listener again.
     */
    private var ofoBleController: OfoBleController2? = null

    fun onAttach(activityData: ActivityData) {
        Log.d("LogAY", "--- BicycleFinishRentHintPresenter --- onAttach")

        activityData.let {
            this.activityData = it
            RentInteractorProvider.instance.determineRentFinishCondition(it).addSchedulers()
                    .subscribe({
                        rentFinishingZoneCondition = it
                        viewState.setup(activityData, rentFinishingZoneCondition)
                    }, ::handleError)
        }

        // Настраиваем обновления зон
        // A second attach, when the dialog's view is made again, replaces the earlier interval.
        updateInterval?.dispose()
        // First tick comes three seconds after subscribing, then every three seconds; each tick
        // starts its own request, which this disposable does not hold.
        updateInterval = Observable.interval(3, 3, TimeUnit.SECONDS).addSchedulers()
                .subscribe({
                    RentInteractorProvider.instance.determineRentFinishCondition(activityData).addSchedulers()
                            .subscribe({
                                rentFinishingZoneCondition = it
                                viewState.setup(activityData, rentFinishingZoneCondition)
                            }, ::handleError)
                })


        val id = activityData.vehicle.vehicleInfo.identifier
        Log.d("LogAY", "--- BicycleFinishRentHintPresenter --- onAttach num = $id")
        Log.d("LogAY", "--- BicycleFinishRentHintPresenter --- onAttach controller = ${OfoLockRepositoryProvider2.instance.checkOfoBleController(id)}" )

        // Если нет замка OFO
        if ((activityData.lockDriver != LockDriver.OfoLockDriver) && !OfoLockRepositoryProvider2.instance.checkOfoBleController(id)) {
            // Прячем кнопку
            viewState.showBluetoothButton(false)
        } else {
            if (ofoBleController == null) {
                OfoLockRepositoryProvider2.instance.getOfoLockBleController(activityData.vehicle.vehicleInfo.identifier).addSchedulers()
                        .subscribe({
                            ofoBleController = it
                            it.listenEvents(ofoBleEventListener)
                        }, ::handleError)

            }
        }
    }

    override fun onDestroy() {
        Logger.writeOfoBleLog("onDestroy BicycleFinishRentHintPresenter")
        updateInterval?.dispose()

        ofoBleController?.removeListener(ofoBleEventListener)

        super.onDestroy()
    }

    private val ofoBleEventListener: OfoBleController2.OfoBleEventListener = object : OfoBleController2.OfoBleEventListener {
        override fun onConnectionReady() {
            Log.d("LogAY", "--- BicycleFinishRentHintPresenter --- onConnectionReady")
            viewState.showWaitForDevice(false)

            // With Resume pending the lock is opened right after the connection is ready; in any
            // other case only the progress indicator is hidden.
            when (command) {
                CommandWaitOrResume.Resume -> {
                    Log.d("LogAY", "--- BicycleFinishRentHintPresenter --- onConnectionReady & Open after Wait")
                    command = CommandWaitOrResume.None
                    ofoBleController?.openLock()
                }
                else -> {
                    viewState.showBluetoothConnectionProgress(false)
                }
            }
        }

        override fun onLockOpen() {
            Log.d("LogAY", "--- BicycleFinishRentHintPresenter --- onLockOpen")

            bleCommandTimer?.dispose()

            // An open lock leaves the dialog up and shows the Bluetooth button again, the same
            // view updates as onError.
            viewState.showBluetoothButton(true)
            viewState.showBluetoothConnectionProgress(false)
        }

        override fun onLockClosed() {
            Log.d("LogAY", "--- BicycleFinishRentHintPresenter --- onLockClosed")

            bleCommandTimer?.dispose()

            viewState.finish()
        }

        override fun onError() {
            Log.d("LogAY", "--- BicycleFinishRentHintPresenter --- onError")

            bleCommandTimer?.dispose()

            viewState.showBluetoothButton(true)
            viewState.showBluetoothConnectionProgress(false)
        }

    }

    fun onClloseClick() {
        // The listener is removed before finishing so BLE events arriving afterwards do not touch
        // the view.
        ofoBleController?.removeListener(ofoBleEventListener)
        viewState.finish()
    }

    fun onOpenLockClick() {
        // Asks the server to repeat opening for this vehicle; doFinally hides the loading
        // indicator on success, error or dispose, and a successful result is ignored.
        OrderingRepositoryProvider.instance.repeatOpening(activityData.vehicle.vehicleInfo.identifier).addSchedulers()
                .doOnSubscribe { viewState.showLoading(true) }
                .doFinally { viewState.showLoading(false) }
                .subscribe({

                }, ::handleError)
    }


    fun onBluetoothEnabled() {
    }

}
