/*
 * Runs the end-of-rental screen as a step machine: onAttach picks the first step from the vehicle
 * type and whether locking is needed, and the button and photo callbacks move between steps
 * through setStep, which keeps the stored step and the view in sync. onFinishRentClick requires
 * the general photo, then sends it to the bike or scooter finish call. For scooters with a BLE
 * lock, a successful finish runs prepareBluetooth, which gets a controller, attaches the shared
 * event listener and starts a one-minute timeout. When the connection is ready,
 * checkForNotification polls until notifications are set up and then closes the lock. The
 * lock-closed, error, give-up and timeout paths each disconnect and release the controller for
 * vehicleNumber.
 */
package ru.altavan.app.ui.main.scooterRentFinish

import android.util.Log

import io.reactivex.Observable
import io.reactivex.disposables.Disposable

import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.TimeUnit

import moxy.InjectViewState

import ru.altavan.app.AmplitudeLogger
import ru.altavan.app.EventsLogger
import ru.altavan.app.addSchedulers
import ru.altavan.app.data.api.model.ActivityStatus
import ru.altavan.app.data.api.model.LockDriver
import ru.altavan.app.data.api.model.LockType
import ru.altavan.app.data.api.model.MapCoordinates
import ru.altavan.app.data.api.model.NinebotInfoResponse
import ru.altavan.app.data.api.model.VehicleFinishPhoto
import ru.altavan.app.data.api.model.VehicleModel
import ru.altavan.app.data.api.model.VehiclePhotoType
import ru.altavan.app.data.repository.AnalyticService
import ru.altavan.app.data.repository.ConfigRepositoryProvider
import ru.altavan.app.data.repository.LocationRepository
import ru.altavan.app.data.repository.NinebotRepositoryProvider
import ru.altavan.app.data.repository.OrderingRepository
import ru.altavan.app.data.repository.ScooterOrderingRepository
import ru.altavan.app.ninebotBleController.NinebotBleController
import ru.altavan.app.ui.base.BasePresenter
import ru.altavan.app.ui.main.scooterRentFinish.VehicleRentFinishView.Step
import ru.altavan.app.utils.EncodeImageUtil

@InjectViewState
class VehicleRentFinishPresenter(
    private val scooterOrderingRepository: ScooterOrderingRepository,
    private val orderingRepository: OrderingRepository,
    private val locationRepository: LocationRepository,
    analyticService: AnalyticService
) : BasePresenter<VehicleRentFinishView>(analyticService) {
    /**
     * Set in onAttach; the listener callbacks and finish calls read it, so any of them running
     * before onAttach throws UninitializedPropertyAccessException.
     */
    private lateinit var vehicleNumber: String
    /**
     * Null until onVehicleGeneralPhotoTaken; onFinishRentClick sends nothing while it is null.
     */
    private var vehicleGeneralPhotoBase64: String? = null
    /**
     * It may be not null if user changed vehicle lock photo
     */
    private var vehicleLockPhotoBase64: String? = null
    /**
     * Current screen step; written only through setStep so the view always shows the same value.
     */
    private var step: Step = Step.ScooterLocking
    /**
     * Decides whether the scooter flow starts at ScooterLocking and whether it uses
     * ScooterCheckList or ScooterFreeCheckList.
     */
    private var isNeedlock: Boolean = true
    private var extActivityStatus: ActivityStatus = ActivityStatus.NA
    /**
     * Passed to the success analytics call when a ride finishes.
     */
    private var firstUseZone:String = ""

    private lateinit var vehicleType: VehicleModel.Type
    private lateinit var lockType: LockType
    /**
     * Nullable; the value LockDriver.NinebotDriver sends a finished scooter rental into the BLE
     * lock-closing path.
     */
    private var lockDriver: LockDriver? = null
    private var ninebotInfoResponse: NinebotInfoResponse? = null

    /**
     * Null until prepareBluetooth's subscription delivers a controller, so the other code reaches
     * it through safe calls.
     */
    internal var ninebotBleController: NinebotBleController? = null
    /**
     * The one-minute timeout subscription; the lock-closed, error and polling give-up paths
     * dispose it so it cannot fire afterwards.
     */
    internal var lockOpeningTimer: Disposable? = null
    internal val ninebotBleEventListener: NinebotBleController.NinebotBleEventListener
    /**
     * Counts failed notification checks; polling gives up once it passes 10, which is 11 failed
     * checks and about 2.5 seconds of 250 ms waits.
     */
    internal var checkNotifycationCounter:Int = 0

    init {
        // Built once in init so onDestroy can remove the same instance that prepareBluetooth
        // attached.
        ninebotBleEventListener = object : NinebotBleController.NinebotBleEventListener {
            override fun onConnectionReady() {
                Log.d("LogAY", "================ RentFinishPresenter Ninebot onConnectionReady()")
                // Reset so each new connection gets the full number of notification checks.
                checkNotifycationCounter = 0
                checkForNotification()
            }
            override fun onCeckLock(closed: Boolean) {
            }
            override fun onLockOpen() {
            }
            // Success path: stop BLE, cancel the timeout, release the controller and leave the
            // screen.
            override fun onLockClosed() {
                Log.d("LogAY", "RentFinishPresenter Ninebot onLockClosed()")
                ninebotBleController?.disconnect()
                lockOpeningTimer?.dispose()
                NinebotRepositoryProvider.instance.releaseNinebotController(vehicleNumber)
                viewState.closeScreen()
            }
            // Failure path: the rental is already finished on the server, so the user returns to
            // ScooterCheckList with an error instead of leaving.
            override fun onError() {
                Log.d("LogAY", "================ RentFinishPresenter Ninebot connection Error")
                lockOpeningTimer?.dispose()
                ninebotBleController?.disconnect()
                NinebotRepositoryProvider.instance.releaseNinebotController(vehicleNumber)
                setStep(Step.ScooterCheckList)
                viewState.showLocationError()
            }
        }
    }

    fun onAttach(vehicleNumber: String,
                 vehicleType: VehicleModel.Type,
                 lockType: LockType,
                 needLock: Boolean,
                 activityExtStatus: ActivityStatus,
                 lockDriver: LockDriver?,
                 firstUseZone:String) {
        this.vehicleNumber = vehicleNumber
        this.vehicleType = vehicleType
        this.lockType = lockType
        isNeedlock = needLock
        this.lockDriver = lockDriver
        this.extActivityStatus = activityExtStatus
        this.firstUseZone = firstUseZone
        // For example, a Scooter with needLock false starts at ScooterGeneralPhoto and skips
        // locking.
        val nextStep = when (vehicleType) {
            VehicleModel.Type.FreeFloat -> Step.BikeGeneralPhoto
            VehicleModel.Type.Scooter ->
                if (needLock) Step.ScooterLocking else Step.ScooterGeneralPhoto
        }
        setStep(nextStep)
    }

    fun onNextButtonClick() {
        val nextStep = when(step) {
            Step.ScooterLocking ->
                when(lockType) {
                    LockType.Code -> Step.ScooterGeneralPhoto
                    LockType.Electro -> Step.ScooterGeneralPhoto
                    else -> Step.ScooterLockCodeReset
                }
            Step.ScooterLockCodeReset -> Step.ScooterGeneralPhoto
            // Photo steps do not advance here; the view takes the photo and
            // onVehicleGeneralPhotoTaken chooses the next step.
            Step.ScooterGeneralPhoto, Step.BikeGeneralPhoto -> {
                viewState.takeGeneralPhoto(vehicleType)
                null
            }
            else -> null
        }
        if (nextStep != null) {
            setStep(nextStep)
        }
    }

    fun onFinishRentClick() {
        if (vehicleGeneralPhotoBase64 == null) {
            viewState.showPhotoError()
            // Sends the user back to the same first step that onAttach would choose.
            setStep(when (vehicleType) {
                VehicleModel.Type.FreeFloat -> Step.BikeGeneralPhoto
                VehicleModel.Type.Scooter -> if (isNeedlock) Step.ScooterLocking else Step.ScooterGeneralPhoto
            })
            return
        }

        // Read once; both branches send this location with the request.
        val currentLocation = locationRepository.getCurrentLocation()

        val photos = listOf(
            VehicleFinishPhoto(
                if (ConfigRepositoryProvider.instance.getFinishRentPhotoIsCompact()) {
                    EncodeImageUtil.scaleImage64(vehicleGeneralPhotoBase64!!, 400f)
                } else {
                    vehicleGeneralPhotoBase64!!
                },
                VehiclePhotoType.General
            )
        )

        when(vehicleType) {

            VehicleModel.Type.FreeFloat -> {
                // Bike rentals need a defined location; when it is undefined, no request is made
                // and the step stays unchanged.
                val location = MapCoordinates(locationRepository.getCurrentLocation().latitude,
                    locationRepository.getCurrentLocation().longitude)
                if(location.isUndefined) {
                    viewState.showLocationError()
                } else {
                    // doOnSubscribe shows SendingPhotos when the request starts; on failure the
                    // user goes back to BikeGeneralPhoto to retry.
                    orderingRepository.confirmEndOrder(vehicleNumber, currentLocation.latitude, currentLocation.longitude, photos).addSchedulers()
                        .doOnSubscribe { setStep(Step.SendingPhotos) }
                        .subscribe({
                            AmplitudeLogger.rideSuccessLog("bike", firstUseZone)
                            EventsLogger.logPurchaseEvent()
                            viewState.closeScreen()},
                            { AmplitudeLogger.rideFailLog("bike", it.localizedMessage?: "Confirm end order exception")
                                    setStep(Step.BikeGeneralPhoto)
                                    handleError(it) }
                        )
                }
            }

            VehicleModel.Type.Scooter -> {
                scooterOrderingRepository.finishOrder(vehicleNumber, currentLocation, photos).addSchedulers()
                        .doOnSubscribe { setStep(Step.SendingPhotos) }
                        .subscribe({
                            AmplitudeLogger.rideSuccessLog("scooter", firstUseZone)
                            // The BLE path runs when the repository already holds a controller for
                            // this vehicle or lockDriver is NinebotDriver; the screen then stays
                            // open until the lock closes, an error occurs or the timeout fires.
                            if (NinebotRepositoryProvider.instance.checkNinebotBleController(vehicleNumber) ||
                                (lockDriver != null && lockDriver == LockDriver.NinebotDriver)) {
                                Log.d("LogAY", "Finish Presenter with Activity Status = " + extActivityStatus.toString())
                                prepareBluetooth()
                            } else {
                                viewState.closeScreen()
                            }
                        },
                             { AmplitudeLogger.rideFailLog("scooter", it.localizedMessage?:"Confirm end order exception")
                                // On failure the user returns to the checklist that matches
                                // isNeedlock and can press finish again.
                                setStep(if (isNeedlock) Step.ScooterCheckList else Step.ScooterFreeCheckList)
                                handleError(it) }
                        )
            }
        }

    }

    /**
     * Called only after the server accepted the finish, so every failure here leaves the rental
     * ended but the lock possibly open.
     */
    fun prepareBluetooth(){
        NinebotRepositoryProvider.instance.getNinebotBleController(vehicleNumber)
            .addSchedulers()
            .subscribe({ controller: NinebotBleController? ->
                ninebotBleController = controller
                // The listener must be attached before the connection reports ready, because
                // onConnectionReady starts the notification polling.
                ninebotBleController!!.listenEvents(ninebotBleEventListener)
                // Give up waiting for the lock to close after one minute
                lockOpeningTimer = Observable.timer(1, TimeUnit.MINUTES).addSchedulers().subscribe({
                    // The timeout does not close the screen; it returns to ScooterCheckList and
                    // shows an error.
                    ninebotBleController?.disconnect()
                    setStep(Step.ScooterCheckList)
                    viewState.showLocationError()
                    NinebotRepositoryProvider.instance.releaseNinebotController(vehicleNumber)
                }, {handleError(it)})

            }, {handleError(it)})
    }

    // Polls until BLE notifications are set up, then closes the lock
    private fun checkForNotification(){
        // The comparison with true treats a null controller the same as notifications not yet
        // ready.
        if (ninebotBleController?.notificationSetedUp == true) {
            Log.d("LogAY", "--- checkForNotification = OK ---")
            // closeLock runs after 500 ms on a java.util.Timer background thread, not through the
            // Rx schedulers.
            Timer().schedule(object : TimerTask() {
                override fun run() {
                    ninebotBleController?.closeLock()
                }
            }, 500L)
        } else {
            Log.d("LogAY", "--- checkForNotification = NO ---")
            checkNotifycationCounter++
            if (checkNotifycationCounter > 10) {
                // Same cleanup as onError: cancel the timeout, drop the connection and release the
                // controller.
                lockOpeningTimer?.dispose()
                ninebotBleController?.disconnect()
                NinebotRepositoryProvider.instance.releaseNinebotController(vehicleNumber)
                setStep(Step.ScooterCheckList)
                viewState.showLocationError()
            } else {
                // Schedules the next check in 250 ms instead of blocking while waiting.
                Observable.timer(250L, TimeUnit.MILLISECONDS).addSchedulers().subscribe({
                    checkForNotification()
                }, {handleError(it)})
            }
        }
    }

    fun onVehicleLockPhotoTaken(vehicleLockPhotoUri: String, photoBase64: String) {
        vehicleLockPhotoBase64 = photoBase64
        // After the lock photo, the flow continues to the general photo.
        setStep(Step.ScooterGeneralPhoto)
    }

    fun onVehicleGeneralPhotoTaken(vehicleGeneralPhotoUri: String, photoBase64: String) {
        // Only this photo gates onFinishRentClick.
        vehicleGeneralPhotoBase64 = photoBase64
        val nextStep = when(vehicleType) {
            VehicleModel.Type.FreeFloat -> Step.BikeCheckList
            VehicleModel.Type.Scooter -> if (isNeedlock) Step.ScooterCheckList else Step.ScooterFreeCheckList
        }
        setStep(nextStep)
    }

    fun onBackButtonClick() {
        // Each case goes to the step before the current one; from a first step the screen closes
        // instead.
        val nextStep = when(step) {
            Step.ScooterLocking, Step.BikeGeneralPhoto -> {
                viewState.closeScreen()
                null
            }
            Step.ScooterLockCodeReset -> Step.ScooterLocking
            // When locking is not needed, ScooterGeneralPhoto is the first step, so back closes
            // the screen.
            Step.ScooterGeneralPhoto -> if (isNeedlock) Step.ScooterLocking else {
                                            viewState.closeScreen()
                    null
            }
            Step.ScooterCheckList, Step.ScooterFreeCheckList -> Step.ScooterGeneralPhoto
            // Back while sending goes to the photo step; it does not cancel the request already
            // sent.
            Step.SendingPhotos -> if (vehicleType == VehicleModel.Type.FreeFloat) Step.BikeGeneralPhoto else Step.ScooterGeneralPhoto
            Step.BikeCheckList -> Step.BikeGeneralPhoto
            else -> null
        }
        if (nextStep != null) {
            setStep(nextStep)
        }
    }

    /**
     * The only place the step changes, keeping the presenter and the Moxy view state in step.
     */
    private fun setStep(step: Step) {
        this.step = step
        viewState.setStep(step)
    }

    override fun onDestroy() {
        // Detaches the listener so the controller no longer calls back into this presenter after
        // it is destroyed.
        ninebotBleController?.removeListener(ninebotBleEventListener)
        super.onDestroy()
    }
}
