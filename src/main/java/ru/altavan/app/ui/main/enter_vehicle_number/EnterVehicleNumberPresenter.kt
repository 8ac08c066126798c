/*
 * Runs the screen where the user enters or scans a vehicle code and starts a rental. onAttach
 * stores the code, vehicle type and QR flag, onCodeChanged keeps the code current, and
 * onCodeEntered asks the bike or scooter repository to start the rental. Some server errors reach
 * handleError and switch the flow to Bluetooth: the lock is opened on the server, the view
 * prepares Bluetooth, and onBluetoothEnabled connects a lock controller and starts a one-minute
 * timeout. The controller listeners finish the screen when the lock opens. onDestroy detaches
 * these listeners and cancels the timeout, and vehicleNumber, vehicleType and bluetoothToken are
 * shared by all of these steps.
 */
package ru.altavan.app.ui.main.enter_vehicle_number

import android.location.Location
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.exceptions.CompositeException
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.TimeUnit
import moxy.InjectViewState
import retrofit2.HttpException
import ru.altavan.app.AmplitudeLogger
import ru.altavan.app.BreadcrumbException
import ru.altavan.app.addSchedulers
import ru.altavan.app.data.api.exception.BikeAvailableOnlyViaBluetoothException
import ru.altavan.app.data.api.exception.BikeOfoAvailableOnlyViaBluetoothException
import ru.altavan.app.data.api.exception.DebtFoundException
import ru.altavan.app.data.api.exception.ErrorInvalidCard
import ru.altavan.app.data.api.exception.ErrorVerification
import ru.altavan.app.data.api.exception.NeedUpgradeDepositException
import ru.altavan.app.data.api.exception.ScooterAvailableViaBluetooth
import ru.altavan.app.data.api.exception.ServerException
import ru.altavan.app.data.api.model.MapCoordinates
import ru.altavan.app.data.api.model.RatesResponse
import ru.altavan.app.data.api.model.Vehicle
import ru.altavan.app.data.api.model.VehicleModel
import ru.altavan.app.data.api.model.VerificationStatus
import ru.altavan.app.data.repository.AnalyticService
import ru.altavan.app.data.repository.ConfigRepository
import ru.altavan.app.data.repository.ConfigRepositoryProvider
import ru.altavan.app.data.repository.DriverLockRepositoryProvider
import ru.altavan.app.data.repository.LocationRepository
import ru.altavan.app.data.repository.NinebotRepositoryProvider
import ru.altavan.app.data.repository.OfoLockRepositoryProvider2
import ru.altavan.app.data.repository.OrderingRepository
import ru.altavan.app.data.repository.OrderingRepositoryProvider
import ru.altavan.app.data.repository.PaymentRepositoryProvider
import ru.altavan.app.data.repository.ScooterOrderingRepository
import ru.altavan.app.data.repository.ScooterOrderingRepositoryProvider
import ru.altavan.app.data.storage.StorageSplashRepository
import ru.altavan.app.ninebotBleController.NinebotBleController
import ru.altavan.app.ofoBleLockController.OfoBleController2
import ru.altavan.app.ui.base.BasePresenter

@InjectViewState
class EnterVehicleNumberPresenter(
        private val orderingRepository: OrderingRepository,
        private val scooterOrderingRepository: ScooterOrderingRepository,
        private val locationRepository: LocationRepository,
        private val storageSplashRepository: StorageSplashRepository,
        private val configRepository: ConfigRepository,
        private val analyticService: AnalyticService
) : BasePresenter<EnterVehicleNumberView>(analyticService) {

    private var isStartedForScanResult: Boolean = false

    /**
     * Holds the last scooter found by onCodeChanged; it stays null for bikes and for codes with no
     * cached scooter.
     */
    private var vehicle: Vehicle? = null
    /**
     * Stays FreeFloat until onAttach sets it; onCodeEntered, onBluetoothEnabled and onCodeChanged
     * all branch on it.
     */
    private var vehicleType = VehicleModel.Type.FreeFloat
    /**
     * The code typed so far, replaced on every onCodeChanged; bike calls send it as is, scooter
     * controller and lock calls prefix it with "S.".
     */
    private var vehicleNumber: String = ""

    /**
     * Two-second delay before the video hint; onConnectionReady disposes it, so a fast connection
     * never shows the hint.
     */
    private var ninebotVideoHintTimer: Disposable? = null
    /**
     * Both controllers stay null until onBluetoothEnabled receives them asynchronously, which is
     * why the listeners reach them with ?.
     */
    private var ninebotBleController: NinebotBleController? = null
    private var ofoBleController: OfoBleController2? = null
    /**
     * One-minute timeout shared by both lock kinds; either listener's onLockOpen and onDestroy
     * dispose it so it cannot fire after success.
     */
    private var lockOpeningTimer: Disposable? = null

    /**
     * Zero means no lock device key is known yet; handleError reads zero as "scan for the lock
     * first" and any other value as "request the hash".
     */
    private var bluetoothToken: Int? = 0
    /** Set when the server answers that the bike opens only through its Tomsk lock, which the view scans for. */
    var tomskLock = false
        private set
    /**
     * Counts failed polls in checkForNotification; onConnectionReady resets it so each connection
     * gets the full number of retries.
     */
    private var checkNotifycationCounter: Int = 0

    /**
     * Both stay -1.0 until onLocation receives a fix; the redirect prompt and the free-vehicle
     * lookups send whatever value is stored.
     */
    private var lastLatitude: Double = -1.0
    private var lastLongitude: Double = -1.0

    /**
     * Passed unchanged to every rent and lock-opening request.
     */
    private var qrScanned: Boolean = false

    /**
     * A null location is ignored, so the previous coordinates stay in use.
     */
    fun onLocation(location: Location?) {
        if (location != null) {
            lastLatitude = location.latitude
            lastLongitude = location.longitude
        }
    }

    /**
     * Drives the bike lock once connected: it opens the lock right away and finishes the screen
     * when the lock reports open.
     */
    private val ofoBleEventListener = object : OfoBleController2.OfoBleEventListener {

        override fun onConnectionReady() {
            Log.d("LogAY", "EnterVehicleNumberPresenter onConnectionReady")
            ofoBleController?.openLock()
        }

        override fun onLockOpen() {
            Log.d("LogAY", "EnterVehicleNumberPresenter onLockOpen")
            // Cancelling the timeout first stops it from later showing the can't-open warning and
            // calling finish a second time.
            lockOpeningTimer?.dispose()
            viewState.finish()
        }

        override fun onLockClosed() {
            Log.d("LogAY", "EnterVehicleNumberPresenter onLockClosed")
        }

        override fun onError() {
            Log.d("LogAY", "EnterVehicleNumberPresenter onError")
            // Hides the progress and re-enables the unlock button so the user can try again.
            viewState.showBluetoothConnectionProgress(false)
            viewState.unlockButtonEnabled(true)
            viewState.showOfoBleError()
        }
    }


    private val ninebotBleEventListener = object : NinebotBleController.NinebotBleEventListener {

        override fun onConnectionReady() {
            // If the connection is ready within two seconds, the hint is never shown; if it is
            // already on screen, the next line hides it.
            ninebotVideoHintTimer?.dispose()
            viewState.hideNinebotVideoInstruction()
            checkNotifycationCounter = 0
            // The lock is not opened until checkForNotification sees that the controller's
            // notifications are set up.
            checkForNotification()
        }

        override fun onCeckLock(closed: Boolean) {
        }

        override fun onLockOpen() {
            lockOpeningTimer?.dispose()
            // Unlike the bike listener, this one disconnects the scooter controller once the lock
            // is open.
            ninebotBleController?.disconnect()
            viewState.finish()
        }

        override fun onLockClosed() {

        }

        override fun onError() {
            // Unlike the bike listener's onError, this one leaves the unlock button as it was.
            viewState.hideNinebotVideoInstruction()
            viewState.showBluetoothConnectionProgress(false)
            viewState.showOfoBleError()

        }
    }

    /**
     * Polls the controller's notification flag on Timer threads. Once the flag is set, it waits
     * 500 ms and opens the lock. Otherwise it checks again every 250 ms, and the check that pushes
     * the counter to 11 shows an error instead. That gives up about 2.5 s after the first check.
     */
    private fun checkForNotification() {
        if(ninebotBleController != null && ninebotBleController!!.notificationSetedUp) {
            Log.d("LogAY", "--- checkForNotification = OK ---")
            Timer().schedule(object : TimerTask() {
                override fun run(){
                    // Runs on the Timer thread, not the main thread.
                    ninebotBleController?.openLock()
                }
            }, 500)
        } else {
            Log.d("LogAY", "--- checkForNotification = NO ---")
            // retry every 250 ms, give up after 10 attempts
            checkNotifycationCounter++
            if(checkNotifycationCounter > 10) {
                // The error is posted to the main looper because this code runs on a Timer thread.
                Handler(Looper.getMainLooper()).post {
                    viewState.showBluetoothConnectionProgress(false)
                    viewState.showOfoBleError()
                }
            } else {
                Timer().schedule(object : TimerTask() {
                    override fun run(){
                        checkForNotification()
                    }
                }, 250)
            }
        }
    }

    /**
     * Must run before onCodeEntered, because vehicleType chooses which repository starts the
     * rental.
     */
    fun onAttach(vehicleNumber: String,
                 vehicleType: VehicleModel.Type,
                 qrScanned: Boolean) {
        this.vehicleNumber = vehicleNumber
        this.vehicleType = vehicleType
        this.qrScanned = qrScanned
        viewState.setupVehicleType(vehicleType)
        viewState.setVehicleCode(vehicleNumber)
    }

    /**
     * Each error is first sent to the rental-failure log when it has a non-empty message. It is
     * then mapped to a dialog or to a Bluetooth step, and any type not listed here goes to
     * BasePresenter.
     */
    override fun handleError(rootError: Throwable) {
        val handlerFun: (Throwable) -> Unit = { error ->
            error.localizedMessage?.takeIf { it.isNotEmpty() }?.let {
                // Any type other than Scooter, FreeFloat included, is logged as "bike".
                val vehicleKind = if (vehicleType!!.name == "Scooter") "scooter" else "bike"
                AmplitudeLogger.rentalFailLog(vehicleKind, error.localizedMessage!!)
            }
            when (error) {
                is NeedUpgradeDepositException ->
                    viewState.showDepositUpgradeDialog(error.depositId)
                is DebtFoundException ->
                    viewState.showDebtFoundDialog()
                is BikeAvailableOnlyViaBluetoothException ->
                    // A Tomsk "UBike-" lock: the view scans for it first; once the lock's device key
                    // is set, the rent starts with it and the server's hash of it opens the lock.
                    if (bluetoothToken == 0) {
                        tomskLock = true
                        viewState.prepareBluetooth()
                    } else {
                        // Errors from the open request or the hash request re-enter handleError.
                        orderingRepository.openBikeLockBl(vehicleNumber, locationRepository.getCurrentLocation(), bluetoothToken!!, qrScanned)
                                .flatMap { DriverLockRepositoryProvider.instance.getHash(vehicleNumber, bluetoothToken!!) }
                                .addSchedulers()
                                .subscribe({ viewState.writeBluetoothTokenHash(it.bluetoothTokenHash) }, { handleError(it) })
                    }
                is ErrorVerification ->
                    viewState.showNeedFullRegistrationAlert()
                is ErrorInvalidCard ->
                    viewState.showNeedReplenishAccount()
                is ScooterAvailableViaBluetooth -> {
                    // The lock is opened on the server only when the current location is defined;
                    // otherwise the user sees a location error.
                    if (!MapCoordinates(locationRepository.getCurrentLocation().latitude,
                            locationRepository.getCurrentLocation().longitude).isUndefined) {
                        viewState.showBluetoothConnectionProgress(true)
                        // Scooter ids get the "S." prefix, and the token is fixed at 1 here. On
                        // success, prepareBluetooth leads the view to call onBluetoothEnabled,
                        // which runs its Ninebot branch.
                        orderingRepository.openScooterLockBl("S." + vehicleNumber, MapCoordinates(locationRepository.getCurrentLocation().latitude,
                                locationRepository.getCurrentLocation().longitude), bluetoothToken = 1, qrScanned = qrScanned)
                                .addSchedulers()
                                .subscribe({
                                    viewState.prepareBluetooth()
                                    Log.d("LogAY", "PRESSED ACTIVATE (Ninebot)")
                                }, { handleError(it) })
                    } else {
                        viewState.showLocationError()
                    }
                }
                is BikeOfoAvailableOnlyViaBluetoothException ->{
                    if (!MapCoordinates(locationRepository.getCurrentLocation().latitude,
                            locationRepository.getCurrentLocation().longitude).isUndefined) {
                        // The button stays disabled while the request runs; on success
                        // prepareBluetooth leads to onBluetoothEnabled, whose non-scooter branch
                        // connects the bike controller.
                        viewState.unlockButtonEnabled(false)
                        orderingRepository.openBikeLockBl(vehicleNumber, MapCoordinates(locationRepository.getCurrentLocation().latitude,
                                locationRepository.getCurrentLocation().longitude), bluetoothToken = 1, qrScanned = qrScanned)
                                .addSchedulers()
                                .subscribe({
                                    viewState.prepareBluetooth()
                                }, { handleError(it) })
                    } else {
                        viewState.showLocationError()
                    }
                }
                is ServerException -> {
                    viewState.showServerError(error.localizedMessage)
                    // After a server error the unlock button stays disabled.
                    viewState.unlockButtonEnabled(false)
                }
                else -> {
                    super.handleError(error)
                }
            }

        }
        // Each inner exception of a CompositeException is handled on its own. For example, one
        // that holds a DebtFoundException and a ServerException shows both the debt dialog and the
        // server error.
        when (rootError) {
            is CompositeException -> {
                rootError.exceptions.forEach(handlerFun)
            }
            else -> handlerFun(rootError)
        }
    }

    /**
     * Every branch shows the redirect at the stored coordinates, which stay at -1.0, -1.0 until a
     * location arrives.
     */
    private fun redirectToNearestVehicle(message: String) {
        if (vehicleType == VehicleModel.Type.Scooter) {
            viewState.showRedirectToNearestVehicle(lastLatitude, lastLongitude, message)
        } else {
            if (vehicleType == VehicleModel.Type.FreeFloat) {
                val profile = storageSplashRepository.getProfile()
                if (profile?.verificationStatus == VerificationStatus.Approved) {
                    viewState.showRedirectToNearestVehicle(lastLatitude, lastLongitude, message)
                } else {
                    viewState.showRedirectToNearestVehicle(lastLatitude, lastLongitude, message)
                }
            } else {
                viewState.showRedirectToNearestVehicle(lastLatitude, lastLongitude, message)
            }
        }
    }

    /**
     * Dispatches by vehicleType. Bikes go through openBikeLock, scooters through order, and
     * isSwitchChecked is sent as withInsurance. The unlock button is disabled and
     * loading shown on subscribe; loading is hidden on success and on error.
     */
    fun onCodeEntered(isSwitchChecked: Boolean = false) {
        // The activation event is logged on every press, before the request and whatever its
        // outcome.
        analyticService.logEvent(AnalyticService.Event.ActivateVehicle)
        when (vehicleType) {
            VehicleModel.Type.FreeFloat -> {
                // isSwitchChecked is sent as withInsurance; on success the screen finishes with no
                // further Bluetooth step.
                orderingRepository.openBikeLock(vehicleNumber, locationRepository.getCurrentLocation(), qrScanned = qrScanned, withInsurance = isSwitchChecked)
                        .addSchedulers()
                        .doOnSubscribe {
                            viewState.unlockButtonEnabled(false)
                            viewState.showLoading()
                        }
                        .doFinally {
                            viewState.hideLoading()
                        }
                        .subscribe({
                            AmplitudeLogger.rentalSuccessLog("bike")
                            viewState.finish()
                        }, { e ->
                            viewState.changeVisibilityRate(false)
                            Log.d("LogAY", "Profile Fetched with Error " + e)
                            // The this@ qualifier sends each non-breadcrumb inner error to the
                            // presenter's handleError, not to the local function declared below.
                            if (e is CompositeException) {
                                e.exceptions
                                        .filter { it !is BreadcrumbException }
                                        .forEach { this@EnterVehicleNumberPresenter.handleError(it) }
                            }

                            fun handleError(error: Throwable) {
                                Log.d("LogAY", "error Handled " + e)
                                error.localizedMessage?.takeIf { it.isNotEmpty() }?.let {
                                    AmplitudeLogger.rentalFailLog("bike", error.localizedMessage!!)
                                }
                                when (error) {
                                    is ErrorInvalidCard ->
                                        viewState.showNeedReplenishAccount()
                                    is HttpException -> {
                                        when (error.code()) {
                                            400 -> e.message?.let { viewState.showError(it) }
                                            401, 403 ->
                                                viewState.showAuthorizationError()
                                            404 ->
                                                viewState.showNotFoundError()
                                            500 ->
                                                viewState.showInternalServerError()
                                            502, 429 ->
                                                viewState.showBadGatewayError()
                                            else ->
                                                viewState.showNetworkError()
                                        }
                                    }
                                    is ServerException -> {
                                        viewState.showServerError(e.localizedMessage)
                                    }
                                    else ->
                                        viewState.showUnknownError()
                                }
                            }
                        })
            }
            VehicleModel.Type.Scooter -> {
                // The scooter order sends the code without the "S." prefix.
                scooterOrderingRepository.order(vehicleNumber, locationRepository.getCurrentLocation(), qrScanned = qrScanned, withInsurance = isSwitchChecked)
                        .addSchedulers()
                        .doOnSubscribe {
                            viewState.unlockButtonEnabled(false)
                            viewState.showLoading()
                        }
                        .doFinally {
                            viewState.hideLoading()
                        }
                        .subscribe({
                            AmplitudeLogger.rentalSuccessLog("scooter")
                            viewState.finish()
                        }, { e ->
                            viewState.changeVisibilityRate(false)
                            Log.d("LogAY", "Profile Fetched with Error " + e)

                            // Maps one error to a view message: HTTP codes get fixed messages,
                            // with 429 grouped with 502 and any unlisted code shown as a network
                            // error. The registration alert appears only when the error has a
                            // message.
                            fun handleError(error: Throwable) {
                                Log.d("LogAY", "error Handled " + e)
                                error.localizedMessage?.takeIf { it.isNotEmpty() }?.let {
                                    AmplitudeLogger.rentalFailLog("scooter", error.localizedMessage!!)
                                }
                                when (error) {
                                    is ErrorVerification -> {
                                        error.message?.let {
                                            viewState.showNeedFullRegistrationAlert()
                                        }
                                    }
                                    is ErrorInvalidCard ->
                                        viewState.showNeedReplenishAccount()
                                    is HttpException -> {
                                        when (error.code()) {
                                            400 -> error.message?.let { viewState.showError(it) }
                                            401, 403 ->
                                                viewState.showAuthorizationError()
                                            404 ->
                                                viewState.showNotFoundError()
                                            500 ->
                                                viewState.showInternalServerError()
                                            502, 429 ->
                                                viewState.showBadGatewayError()
                                            else ->
                                                viewState.showNetworkError()
                                        }
                                    }
                                    is ScooterAvailableViaBluetooth, is NeedUpgradeDepositException, is DebtFoundException ->
                                        this@EnterVehicleNumberPresenter.handleError(error)
                                    is ServerException -> {
                                        viewState.showServerError(error.localizedMessage)
                                        viewState.unlockButtonEnabled(false)
                                    }
                                    else ->
                                        viewState.showServerError(error.localizedMessage)
                                }
                            }

                            // Every inner error is logged, but BreadcrumbException entries are
                            // dropped. A lone BreadcrumbException is dropped as well.
                            if (e is CompositeException) {
                                e.exceptions.forEach { Log.d("LogAY", "RootError " + it) }
                                e.exceptions
                                        .filter { it !is BreadcrumbException }
                                        .forEach { handleError(it) }
                            } else if (e !is BreadcrumbException) {
                                handleError(e)
                            }
                        })
            }
        }
    }


    /**
     * Exact match against the three driver ids; any other string, the empty one included, gives
     * false.
     */
    fun isBLEAvialable(driver: String): Boolean {
        return (driver == "driver.bike.lock.tomsk.api" ||
                driver == "driver.bike.lock.offo.api" ||
                driver == "driver.scooter.ninebot.api")
    }

    fun sendStatus(view: View, status: String) {
        // Loading is shown and the button disabled while the request runs; whatever the outcome,
        // loading is hidden and the button re-enabled.
        DriverLockRepositoryProvider.instance.sendStatus(3, vehicleNumber, status, locationRepository.getCurrentLocation(), bluetoothToken!!)
                .addSchedulers()
                .doOnSubscribe {
                    viewState.showLoading()
                    viewState.unlockButtonEnabled(false)
                }.doOnError {
                    viewState.hideLoading()
                    viewState.unlockButtonEnabled(true)
                }.doFinally {
                    viewState.hideLoading()
                    viewState.unlockButtonEnabled(true)
                }
                .doOnTerminate {
                    viewState.hideLoading()
                    viewState.unlockButtonEnabled(true)
                }
                .subscribe({
                }, {
                    handleError(it)
                })
    }

    /**
     * Called after the view has prepared Bluetooth. Scooters connect through the Ninebot
     * controller keyed by "S." plus the code, and every other type uses the bike lock controller
     * keyed by the plain code.
     */
    fun onBluetoothEnabled() {
        if (vehicleType == VehicleModel.Type.Scooter) {
            // Shows the video hint after two seconds unless onConnectionReady disposes the timer
            // first.
            ninebotVideoHintTimer = Observable
                    .timer(2, TimeUnit.SECONDS)
                    .addSchedulers()
                    .subscribe({
                        viewState.showNinebotVideoInstruction()
                    }, { handleError(it) })
            NinebotRepositoryProvider.instance.getNinebotBleController("S." + vehicleNumber)
                    .addSchedulers()
                    .subscribe({
                        this.ninebotBleController = it
                        ninebotBleController!!.listenEvents(ninebotBleEventListener)
                        viewState.showBluetoothConnectionProgress(true)
                        // If no open event arrives within one minute, the user sees a warning and
                        // the button is re-enabled. The controller is then disconnected and
                        // released, and the screen finishes.
                        lockOpeningTimer =
                                Observable.timer(1, TimeUnit.MINUTES)
                                        .addSchedulers()
                                        .subscribe({
                                            viewState.hideNinebotVideoInstruction()
                                            viewState.showCantOpenLockWarning()
                                            viewState.showBluetoothConnectionProgress(false)
                                            viewState.unlockButtonEnabled(true)
                                            ninebotBleController?.disconnect()
                                            // Released under the same "S." key that was used to
                                            // obtain it.
                                            NinebotRepositoryProvider.instance.releaseNinebotController("S." + vehicleNumber)
                                            viewState.finish()
                                        }, { handleError(it) })
            }, { handleError(it) })
        } else {
            // OFO BLE BICYCLE LOCK
            Log.d("LogAY", "Activation Presenter - Activate OFO driver")
            OfoLockRepositoryProvider2.instance.getOfoLockBleController(vehicleNumber)
                    .addSchedulers()
                    .subscribe({
                        this.ofoBleController = it
                        ofoBleController!!.listenEvents(ofoBleEventListener)
                        viewState.showBluetoothConnectionProgress(true)
                        // Same one-minute timeout as the scooter branch, without the video hint.
                        lockOpeningTimer =
                                Observable.timer(1, TimeUnit.MINUTES)
                                        .addSchedulers()
                                        .subscribe({
                                            viewState.showCantOpenLockWarning()
                                            viewState.showBluetoothConnectionProgress(false)
                                            viewState.unlockButtonEnabled(true)
                                            ofoBleController?.disconnect()
                                            OfoLockRepositoryProvider2.instance.releaseOfoLockController(vehicleNumber)
                                            viewState.finish()
                                        }, { handleError(it) })
                    }, {
                        handleError(it)
                    })
        }
    }

    /**
     * The battery reserve is shown only when the code is complete, differs from the stored one and
     * belongs to a scooter. The stored code is replaced afterwards, so the comparison uses the
     * previous value. For example, completing "1234" after "123" looks up "S.1234", and a repeat
     * call with "1234" hides the reserve. If the lookup finds nothing, the reserve is neither
     * shown nor hidden.
     */
    fun onCodeChanged(code: String, completelyFilled: Boolean = false) {
        // Show battery status for a single scooter.
        if (completelyFilled && code != vehicleNumber && vehicleType == VehicleModel.Type.Scooter) {
            val scooter = scooterOrderingRepository.getScooter("S.$code")
            if (scooter != null) {
                vehicle = scooter
                viewState.showPowerReserve(
                        scooter.vehicleInfo.charge,
                        configRepository.isNeedShowPowerReserveInKm(),
                        configRepository.getMaxBatteryPercentage(),
                        ConfigRepositoryProvider.instance.getGreenCharge(),
                        ConfigRepositoryProvider.instance.getYellowCharge(),
                        ConfigRepositoryProvider.instance.isShowFbCharge())
            }

        } else {
            viewState.hidePowerReserve()
        }
        vehicleNumber = code
    }

    /**
     * A non-zero key sends the next BikeAvailableOnlyViaBluetoothException down the hash path
     * instead of starting another scan.
     */
    fun setBluetoothToken(key: Int) {
        bluetoothToken = key
    }

    fun onStartForScanResult(isStartedForResult: Boolean) {
        isStartedForScanResult = isStartedForResult
    }

    /**
     * Detaching the listeners stops controller callbacks from reaching this presenter after
     * destruction.
     */
    override fun onDestroy() {
        ofoBleController?.removeListener(ofoBleEventListener)
        ninebotBleController?.removeListener(ninebotBleEventListener)
        lockOpeningTimer?.dispose()
        super.onDestroy()
    }

    fun onWrongQrScanned(vehicleType: VehicleModel.Type, message: String) {
        // Uses the last stored coordinates, the same as redirectToNearestVehicle.
        viewState.showRedirectToNearestVehicle(lastLatitude, lastLongitude, message)
    }

    fun freeScooter(scooterId: String) {
        // Looks up the scooter near the last stored coordinates. The rate is taken from its model
        // and the first of its use zones, and nothing is shown when either is missing. A failure
        // hides the rate panel.
        ScooterOrderingRepositoryProvider.getInstance().getFreeScooter(scooterId, lastLatitude, lastLongitude)
                .addSchedulers()
                .subscribe({
                    if (it.modelId != null && !it.insideUseZones.isNullOrEmpty()) {
                        val rate: RatesResponse? = PaymentRepositoryProvider.instance.getUseRate(it.modelId, it.insideUseZones!!.first())
                        viewState.detailsVehicle(rate)
                        AmplitudeLogger.screenActivationVehicleLog("scooter", "${rate?.debit?.getValueFormatted()}/${rate?.periodMinute}")
                    }
                }, {
                    viewState.changeVisibilityRate(false)
                    handleError(it)
                })
                .let { it.track() }
    }

    fun freeBike(bikeId: String) {
        // Same flow as freeScooter, but for bikes, and the rental log names the vehicle "bike".
        OrderingRepositoryProvider.instance.getFreeBicycle(bikeId, lastLatitude, lastLongitude)
                .addSchedulers()
                .subscribe({
                    if (it.modelId != null && !it.insideUseZones.isNullOrEmpty()) {
                        val rate: RatesResponse? = PaymentRepositoryProvider.instance.getUseRate(it.modelId, it.insideUseZones!!.first())
                        viewState.detailsVehicle(rate)
                        AmplitudeLogger.screenActivationVehicleLog("bike", "${rate?.debit?.getValueFormatted()}/${rate?.periodMinute}")
                    }
                }, {
                    viewState.changeVisibilityRate(false)
                    handleError(it)
                })
                .let { it.track() }
    }
}
