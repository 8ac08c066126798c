/*
 * Drives the rent control dialog for an active rent. It loads, then keeps refreshing, the rent
 * finishing zone condition, and for Ninebot or Ofo locks it obtains a BLE controller and listens
 * to its events. Clicks for finish, waiting and resume either call ordering repositories or, for
 * BLE locks, set the shared command field and send a lock command guarded by a one-minute timeout.
 * The listeners and the notification polling read that command once the link is usable, and clear
 * it when the lock reports back. onAttach must run first, since it sets the lateinit activityData
 * that every click handler reads.
 */
package ru.altavan.app.ui.main.rentControlDialog

import android.os.Handler
import android.os.Looper
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.TimeUnit

import moxy.InjectViewState

import ru.altavan.app.addSchedulers
import ru.altavan.app.data.api.model.ActivityData
import ru.altavan.app.data.api.model.ActivityStatus
import ru.altavan.app.data.api.model.LockDriver
import ru.altavan.app.data.api.model.LockType
import ru.altavan.app.data.api.model.RentFinishingZoneCondition
import ru.altavan.app.data.api.model.VehicleModel
import ru.altavan.app.data.repository.LocationRepositoryProvider
import ru.altavan.app.data.repository.NinebotRepositoryProvider
import ru.altavan.app.data.repository.OfoLockRepositoryProvider2
import ru.altavan.app.data.repository.OrderingRepositoryProvider
import ru.altavan.app.data.repository.ScooterOrderingRepositoryProvider
import ru.altavan.app.domain.RentInteractorProvider
import ru.altavan.app.ninebotBleController.NinebotBleController
import ru.altavan.app.ofoBleLockController.OfoBleController2
import ru.altavan.app.ui.base.BaseDialogPresenter

@InjectViewState
class RentControlPresenter : BaseDialogPresenter<RentControlView>() {

    /**
     * Polling subscription that refreshes the finishing zone condition; disposed in onDestroy.
     */
    private var updateInterval: Disposable? = null
    private var ninebotBleController: NinebotBleController? = null
    private var ofoBleController: OfoBleController2? = null
    /**
     * One-minute timeout for a pending lock command, shared by the Ninebot and Ofo paths, so each
     * new command disposes the previous timer before starting its own.
     */
    private var ninebotCommandTimer: Disposable? = null
    private var ninebotVideoHintTimer: Disposable? = null
    private var ninebotControllerRequest: Disposable? = null
    private var ofoControllerRequest: Disposable? = null
    /**
     * Counts 250 ms polls in checkForNotification; reset to 0 on each Ninebot onConnectionReady so
     * every connection gets a fresh budget.
     */
    private var checkNotifycationCounter = 0
    /**
     * Lock action to send once the BLE link is usable; set by onAttach and the click handlers, and
     * cleared to None when the lock reports a result.
     */
    private var command: CommandWaitOrResume = CommandWaitOrResume.None

    /**
     * Set only in onAttach; a click handler called before it throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var activityData: ActivityData
    private lateinit var rentFinishingZoneCondition: RentFinishingZoneCondition

    fun onAttach(activityData: ActivityData) {
        this.activityData = activityData

        RentInteractorProvider.instance.determineRentFinishCondition(activityData).addSchedulers()
                .subscribe({
                    this.rentFinishingZoneCondition = it
                    viewState.setup(activityData, rentFinishingZoneCondition)
                }, this::handleError)

        // First refresh 6 s after attach, then every 3 s (6, 9, 12 s and so on), each pushing the
        // recomputed condition as an update rather than a full setup.
        updateInterval = Observable
                .interval(6, 3, TimeUnit.SECONDS).addSchedulers()
                .subscribe {
                    RentInteractorProvider.instance.determineRentFinishCondition(activityData).addSchedulers()
                            .subscribe({
                                this.rentFinishingZoneCondition = it
                                viewState.updateRentConditionState(activityData, rentFinishingZoneCondition)
                            }, this::handleError)
                }

        val vehicleNumber = activityData.vehicle.vehicleInfo.identifier

        // Use the Ofo controller if the rent names the Ofo driver or the repository already knows
        // this vehicle number.
        if (activityData.lockDriver == LockDriver.OfoLockDriver ||
                OfoLockRepositoryProvider2.instance.checkOfoBleController(vehicleNumber)) {
            // The 2 s delay holds back the emitted controller, so the Ofo listener is registered
            // about two seconds after the controller is ready.
            ofoControllerRequest = OfoLockRepositoryProvider2.instance
                    .getOfoLockBleController(activityData.vehicle.vehicleInfo.identifier)
                    .delay(2, TimeUnit.SECONDS).addSchedulers()
                    .subscribe({
                        ofoBleController = it
                        ofoBleController?.listenEvents(ofoBleEventListener)
                    }, this::handleError)
        }

        if (NinebotRepositoryProvider.instance.checkNinebotBleController(vehicleNumber) ||
                activityData.lockDriver == LockDriver.NinebotDriver) {
            // Check makes the first usable connection query the lock state, which reaches the view
            // through onCeckLock.
            command = CommandWaitOrResume.Check
            viewState.showBluetoothProgress(true)

            // If the connection is not ready within 2 s the video hint appears; onConnectionReady,
            // onCeckLock and onError dispose this timer and hide the hint.
            ninebotVideoHintTimer = Observable.timer(2, TimeUnit.SECONDS).addSchedulers()
                    .subscribe({
                        viewState.showNinebotVideoInstruction()
                    }, this::handleError)

            ninebotControllerRequest = NinebotRepositoryProvider.instance.getNinebotBleController(activityData.vehicle.vehicleInfo.identifier).addSchedulers()
                    .subscribe({
                        ninebotBleController = it
                        ninebotBleController?.listenEvents(ninebotBleEventListener)
                    }, this::handleError)
        }
    }

    fun onFinishRentClick() {
        // Scooters always go to the finish screen; FreeFloat goes there only while already
        // WAITING, otherwise the help screen is shown; a null type does nothing.
        when (activityData.vehicle.model.type) {
            VehicleModel.Type.Scooter -> {
                viewState.showVehicleRentFinishScreen(activityData)
            }
            VehicleModel.Type.FreeFloat -> {
                if (activityData.status == ActivityStatus.WAITING) {
                    viewState.showVehicleRentFinishScreen(activityData)
                } else {
                    viewState.showBicycleRentFinishHelp(activityData)
                }
            }
            null -> {}
        }
    }

    fun onWaitingClick() {
        when (activityData.vehicle.model.type) {
            VehicleModel.Type.Scooter -> {
                // With a lock code the user first sees an instruction, electro or plain, and
                // confirmation comes back later through onScooterWaitingConfirmed; without a code
                // it proceeds at once.
                if (activityData.useLockCode) {
                    if (activityData.lockType == LockType.Electro) {
                        viewState.showWaitingElectroConfirmationInstruction()
                    } else {
                        viewState.showWaitingConfirmationInstruction()
                    }
                } else {
                    onScooterWaitingConfirmed()
                }
            }
            VehicleModel.Type.FreeFloat -> {
                OrderingRepositoryProvider.instance.confirmWaiting(activityData.vehicle.vehicleInfo.identifier).addSchedulers()
                        .doOnSubscribe { viewState.showLoading(true) }
                        .doFinally { viewState.showLoading(false) }
                        .subscribe({
                            viewState.closeDialog()
                        }, this::handleError)
            }
            null -> {}
        }
    }

    /**
     * Ninebot rents close the lock over BLE; if the controller has not arrived yet, the call is
     * skipped and checkForNotification sends Wait after connecting. Other scooters pause the order
     * on the server with the current location.
     */
    fun onScooterWaitingConfirmed() {
        if (NinebotRepositoryProvider.instance.checkNinebotBleController(activityData.vehicle.vehicleInfo.identifier) ||
                activityData.lockDriver == LockDriver.NinebotDriver) {
            command = CommandWaitOrResume.Wait
            ninebotBleController?.closeLock()
            viewState.showBluetoothProgress(true)

            ninebotCommandTimer?.dispose()
            // If no lock callback arrives within one minute, progress is hidden and a location
            // error shown; onLockClosed, onLockOpen and onError dispose this timer sooner.
            ninebotCommandTimer = Observable.timer(1, TimeUnit.MINUTES).addSchedulers()
                    .subscribe({
                        ninebotCommandTimer?.dispose()
                        viewState.showBluetoothProgress(false)
                        viewState.showLocationError()
                    }, this::handleError)
        } else {

            val lastLocation = LocationRepositoryProvider.instance.getCurrentLocation()
            ScooterOrderingRepositoryProvider.getInstance()
                    .waitingOrder(activityData.vehicle.vehicleInfo.identifier, lastLocation).addSchedulers()
                    .doOnSubscribe { viewState.showLoading(true) }
                    .doFinally { viewState.showLoading(false) }
                    .subscribe({
                        viewState.closeDialog()
                    }, this::handleError)
        }
    }

    /**
     * Same BLE branch as waiting but opening the lock; other rents split by type: Ofo FreeFloat
     * over BLE, other FreeFloat through resumeActivity with coordinates, scooters through
     * continueOrder.
     */
    fun onResumeRentClick() {
        if (NinebotRepositoryProvider.instance.checkNinebotBleController(activityData.vehicle.vehicleInfo.identifier) ||
                activityData.lockDriver == LockDriver.NinebotDriver) {
            command = CommandWaitOrResume.Resume
            ninebotBleController?.openLock()
            viewState.showBluetoothProgress(true)
            ninebotCommandTimer?.dispose()

            ninebotCommandTimer = Observable.timer(1, TimeUnit.MINUTES).addSchedulers()
                    .subscribe({
                        ninebotCommandTimer?.dispose()
                        viewState.showBluetoothProgress(false)
                        viewState.showLocationError()
                    }, this::handleError)

        } else {
            val lastLocation = LocationRepositoryProvider.instance.getCurrentLocation()
            when (activityData.vehicle.model.type) {
                VehicleModel.Type.FreeFloat -> {
                    if (activityData.lockDriver == LockDriver.OfoLockDriver) {
                        viewState.showBluetoothProgress(true)

                        ninebotCommandTimer?.dispose()
                        ninebotCommandTimer = Observable.timer(1, TimeUnit.MINUTES).addSchedulers()
                                .subscribe({
                                    ninebotCommandTimer?.dispose()
                                    viewState.showBluetoothProgress(false)
                                    viewState.showLocationError()
                                }, this::handleError)

                        // With the Ofo link ready the lock opens now; otherwise Resume is stored
                        // and ofoBleEventListener.onConnectionReady opens it when the link comes
                        // up.
                        if (ofoBleController?.deviceReady == true) {
                            ofoBleController?.openLock()
                        } else {
                            command = CommandWaitOrResume.Resume
                        }
                    } else {
                        OrderingRepositoryProvider.instance.resumeActivity(
                                activityData.vehicle.vehicleInfo.identifier,
                                lastLocation.latitude,
                                lastLocation.longitude).addSchedulers()
                                .doOnSubscribe { viewState.showLoading(true) }
                                .doFinally { viewState.showLoading(false) }
                                .subscribe({
                                    viewState.closeDialog()
                                }, this::handleError)
                    }
                }
                VehicleModel.Type.Scooter -> {
                    ScooterOrderingRepositoryProvider.getInstance()
                            .continueOrder(activityData.vehicle.vehicleInfo.identifier, lastLocation).addSchedulers()
                            .doOnSubscribe { viewState.showLoading(true) }
                            .doFinally { viewState.showLoading(false) }
                            .subscribe({
                                viewState.closeDialog()
                            }, this::handleError)
                }
                null -> {}
            }
        }
    }

    fun onShowLockCodeClick() {
        // Requires a lock code; a null lockCode throws NullPointerException here.
        viewState.showLockCode(activityData.lockCode!!)
    }

    override fun onDestroy() {
        // Stops polling and pending controller requests and detaches both listeners before the
        // base cleanup.
        updateInterval?.dispose()
        ninebotControllerRequest?.dispose()
        ofoControllerRequest?.dispose()
        ninebotBleController?.removeListener(ninebotBleEventListener)
        ofoBleController?.removeListener(ofoBleEventListener)

        super.onDestroy()
    }

    /**
     * Detaches only the Ofo listener, leaving the Ninebot listener and every subscription running.
     */
    fun onDestroyOfo() {
        ofoBleController?.removeListener(ofoBleEventListener)
    }

    // Sends the pending command once BLE notifications are set up, polling every 250 ms up to 10 times
    private fun checkForNotification() {
        ninebotBleController?.let {
            if (it.notificationSetedUp) {
                // The command is read when this 500 ms task fires, not when it is scheduled, so
                // whatever command is stored by then is what gets sent.
                Timer().schedule(object : TimerTask() {
                    override fun run() {
                        when (command) {
                            CommandWaitOrResume.Wait -> {
                                ninebotBleController?.closeLock()
                            }
                            CommandWaitOrResume.Resume -> {
                                ninebotBleController?.openLock()
                            }
                            CommandWaitOrResume.Check -> {
                                ninebotBleController?.checkLock()
                            }
                            CommandWaitOrResume.None -> {}
                        }
                    }
                }, 500)
                return
            }
        }
        // Example: from a reset counter, the eleventh unsuccessful check, about 2.5 s after the
        // first, gives up instead of rescheduling.
        checkNotifycationCounter += 1
        if (checkNotifycationCounter > 10) {
            // Posted to the main looper because retries run on a Timer thread; giving up clears
            // both timers, hides the hint and shows a location error.
            Handler(Looper.getMainLooper()).post {
                ninebotCommandTimer?.dispose()
                ninebotVideoHintTimer?.dispose()
                viewState.hideNinebotVideoInstruction()
                viewState.showBluetoothProgress(false)
                viewState.showLocationError()
            }
            return
        }
        Timer().schedule(object : TimerTask() {
            override fun run() {
                checkForNotification()
            }
        }, 250)
    }

    /**
     * Both lock-result callbacks clear command and disconnect, so a finished command is not
     * replayed on a later connection.
     */
    private val ninebotBleEventListener = object : NinebotBleController.NinebotBleEventListener {

        // Starts the notification poll from zero so the stored command goes out once notifications
        // are set up.
        override fun onConnectionReady() {
            ninebotVideoHintTimer?.dispose()
            viewState.hideNinebotVideoInstruction()
            checkNotifycationCounter = 0
            checkForNotification()
        }

        override fun onLockOpen() {
            ninebotCommandTimer?.dispose()
            viewState.showBluetoothProgress(false)
            command = CommandWaitOrResume.None
            ninebotBleController?.disconnect()
            viewState.finish()
        }

        override fun onLockClosed() {
            ninebotCommandTimer?.dispose()
            viewState.showBluetoothProgress(false)
            command = CommandWaitOrResume.None
            ninebotBleController?.disconnect()
            viewState.finish()
        }

        // Answers the Check sent at attach, reporting the lock state as the string CLOSED or
        // OPENED.
        override fun onCeckLock(closed: Boolean) {
            command = CommandWaitOrResume.None
            ninebotVideoHintTimer?.dispose()
            viewState.hideNinebotVideoInstruction()
            viewState.showBluetoothProgress(false)
            if (closed) {
                viewState.onNinebotLockClosed("CLOSED")
            } else {
                viewState.onNinebotLockClosed("OPENED")
            }
        }

        override fun onError() {
            ninebotCommandTimer?.dispose()
            ninebotVideoHintTimer?.dispose()
            viewState.hideNinebotVideoInstruction()
            viewState.showBluetoothProgress(false)
            viewState.showLocationError()
        }
    }

    private val ofoBleEventListener = object : OfoBleController2.OfoBleEventListener {

        override fun onConnectionReady() {
            // Only a pending Resume acts on connection; Wait, Check and None leave the lock alone.
            when (command) {
                CommandWaitOrResume.Resume -> {
                    ofoBleController?.openLock()
                }
                else -> {
                }
            }
        }

        // Besides finishing, clears loading, the timeout, progress and the command.
        override fun onLockOpen() {
            viewState.showLoading(false)
            ninebotCommandTimer?.dispose()
            viewState.showBluetoothProgress(false)
            command = CommandWaitOrResume.None
            viewState.finish()
        }

        // Closing only finishes the view; the timeout, progress and command are left as they are.
        override fun onLockClosed() {
            viewState.finish()
        }

        // Ends an Ofo attempt: cancels the timeout, hides loading and progress, and shows a
        // location error.
        override fun onError() {
            viewState.showLoading(false)
            ninebotCommandTimer?.dispose()
            viewState.showBluetoothProgress(false)
            viewState.showLocationError()
        }
    }
}
