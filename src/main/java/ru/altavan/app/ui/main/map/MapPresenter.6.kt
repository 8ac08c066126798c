package ru.altavan.app.ui.main.map

import android.annotation.SuppressLint
import com.google.firebase.iid.FirebaseInstanceId
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.TimeUnit
import moxy.InjectViewState
import ru.altavan.app.addSchedulers
import ru.altavan.app.data.api.model.ActivityData
import ru.altavan.app.data.api.model.LockDriver
import ru.altavan.app.data.repository.OfoLockRepositoryProvider2
import ru.altavan.app.data.repository.OrderingRepositoryProvider
import ru.altavan.app.data.storage.StorageRepositoryImpl
import ru.altavan.app.ui.base.BasePresenter

@InjectViewState
class MapPresenter : BasePresenter<MapView>() {

    private var inspectionTimer: Disposable? = null
    private var inspectedActivity: ActivityData? = null

    private var updatesDisposable: Disposable? = null
    /**
     * Each array holds one slot per id, 0..4, for that id's timer.
     */
    private lateinit var orderTimer: Array<Disposable?>
    private lateinit var bookingTimer: Array<Disposable?>
    private lateinit var waitingTimer: Array<Disposable?>
    private val disposables = CompositeDisposable()

    private var hasAuth = false
    private var hasNetworkConnection = false

    @SuppressLint("CheckResult")
    private fun startInspectionModeTimer(waitingTimeout: Long, timeLeft: Long, activity: ActivityData) {
        // Set before the running check, so openLockBike acts on the latest activity even if no new
        // countdown starts.
        inspectedActivity = activity
        // Only one countdown runs at a time. A call while it runs only replaces inspectedActivity;
        // the running countdown keeps its own timeLeft and activity.
        if (inspectionTimer == null || inspectionTimer!!.isDisposed) {
            // Emits timeLeft, timeLeft - 1, …, 1, one per second, starting at once, then
            // completes; it never emits 0. With timeLeft 3 the view gets 3, 2, 1. A timeLeft of 0
            // completes without emitting, and a negative timeLeft is rejected by intervalRange.
            inspectionTimer = Observable.intervalRange(0L, timeLeft, 0L, 1L, TimeUnit.SECONDS)
                    .addSchedulers()
                    // Converts the tick number into the seconds remaining
                    .map { (timeLeft - it).toInt() }
                    .doOnComplete {
                        setInspectedActivity(null)
                        hideInspectionScreen()
                    }
                    .subscribe { secondsLeft ->
                        viewState.showInspectionModeScreen(waitingTimeout, secondsLeft, activity)
                    }
        }
    }

    @SuppressLint("CheckResult")
    fun openLockBike() {
        inspectedActivity?.let {
            // Concox locks are opened through the ordering repository. Other drivers go through
            // the BLE controller instead.
            if (it.lockDriver == LockDriver.ConcoxDriver) {
                val deviceId = it.vehicle.vehicleInfo.identifier
                OrderingRepositoryProvider.instance.repeatOpening(deviceId)
                        .addSchedulers()
                        .doOnSubscribe { viewState.showLoading() }
                        .doFinally { viewState.hideLoading() }
                        .subscribe({ }, ::handleError)
            } else {
                val deviceId = it.vehicle.vehicleInfo.identifier
                // Without a BLE controller for this device nothing happens and no error is shown.
                if (OfoLockRepositoryProvider2.instance.checkOfoBleController(deviceId)) {
                    OfoLockRepositoryProvider2.instance.getOfoLockBleController(deviceId)
                            .addSchedulers()
                            .subscribe({ }, ::handleError)
                }
            }
        }
    }


    private fun startOrderTimer(elapsedTimeSec: Long, id: Int) {
        // id must be 0..4; any other id does nothing. orderTimer must be initialised with at least
        // five slots before this is called.
        when (id) {
            0 -> {
                // A timer already running for this id is left alone, so a repeat call does not
                // reset the shown ride time.
                if (orderTimer[0] == null || orderTimer[0]!!.isDisposed) {
                    viewState.updateRideTime(elapsedTimeSec, id)
                    orderTimer[0] = Observable.interval(1L, TimeUnit.SECONDS)
                            .addSchedulers()
                            .subscribe {
                                // interval emits 0 after the first second, hence the extra 1. With
                                // elapsedTimeSec 10 the view shows 10 at once, then 11, 12, … each
                                // second.
                                viewState.updateRideTime(it + elapsedTimeSec + 1L, id)
                            }
                } else {
                    return
                }
            }
            1 -> {
                if (orderTimer[1] == null || orderTimer[1]!!.isDisposed) {
                    viewState.updateRideTime(elapsedTimeSec, id)
                    orderTimer[1] = Observable.interval(1L, TimeUnit.SECONDS)
                            .addSchedulers()
                            .subscribe {
                                viewState.updateRideTime(it + elapsedTimeSec + 1L, id)
                            }
                } else {
                    return
                }
            }
            2 -> {
                if (orderTimer[2] == null || orderTimer[2]!!.isDisposed) {
                    viewState.updateRideTime(elapsedTimeSec, id)
                    orderTimer[2] = Observable.interval(1L, TimeUnit.SECONDS)
                            .addSchedulers()
                            .subscribe {
                                viewState.updateRideTime(it + elapsedTimeSec + 1L, id)
                            }
                } else {
                    return
                }
            }
            3 -> {
                if (orderTimer[3] == null || orderTimer[3]!!.isDisposed) {
                    viewState.updateRideTime(elapsedTimeSec, id)
                    orderTimer[3] = Observable.interval(1L, TimeUnit.SECONDS)
                            .addSchedulers()
                            .subscribe {
                                viewState.updateRideTime(it + elapsedTimeSec + 1L, id)
                            }
                } else {
                    return
                }
            }
            4 -> {
                if (orderTimer[4] == null || orderTimer[4]!!.isDisposed) {
                    viewState.updateRideTime(elapsedTimeSec, id)
                    orderTimer[4] = Observable.interval(1L, TimeUnit.SECONDS)
                            .addSchedulers()
                            .subscribe {
                                viewState.updateRideTime(it + elapsedTimeSec + 1L, id)
                            }
                } else {
                    return
                }
            }
        }
    }

    /**
     * Nulling each slot after disposing lets the start methods treat the id as free again. Ids
     * outside 0..4 are ignored.
     */
    private fun stopAllTimers(id: Int) {
        when (id) {
            0 -> {
                if (bookingTimer[0] != null) {
                    bookingTimer[0]!!.dispose()
                    bookingTimer[0] = null
                }
                if (orderTimer[0] != null) {
                    orderTimer[0]!!.dispose()
                    orderTimer[0] = null
                }
                if (waitingTimer[0] != null) {
                    waitingTimer[0]!!.dispose()
                    waitingTimer[0] = null
                }
            }
            1 -> {
                if (bookingTimer[1] != null) {
                    bookingTimer[1]!!.dispose()
                    bookingTimer[1] = null
                }
                if (orderTimer[1] != null) {
                    orderTimer[1]!!.dispose()
                    orderTimer[1] = null
                }
                if (waitingTimer[1] != null) {
                    waitingTimer[1]!!.dispose()
                    waitingTimer[1] = null
                }
            }
            2 -> {
                if (bookingTimer[2] != null) {
                    bookingTimer[2]!!.dispose()
                    bookingTimer[2] = null
                }
                if (orderTimer[2] != null) {
                    orderTimer[2]!!.dispose()
                    orderTimer[2] = null
                }
                if (waitingTimer[2] != null) {
                    waitingTimer[2]!!.dispose()
                    waitingTimer[2] = null
                }
            }
            3 -> {
                if (bookingTimer[3] != null) {
                    bookingTimer[3]!!.dispose()
                    bookingTimer[3] = null
                }
                if (orderTimer[3] != null) {
                    orderTimer[3]!!.dispose()
                    orderTimer[3] = null
                }
                if (waitingTimer[3] != null) {
                    waitingTimer[3]!!.dispose()
                    waitingTimer[3] = null
                }
            }
            4 -> {
                if (bookingTimer[4] != null) {
                    bookingTimer[4]!!.dispose()
                    bookingTimer[4] = null
                }
                if (orderTimer[4] != null) {
                    orderTimer[4]!!.dispose()
                    orderTimer[4] = null
                }
                if (waitingTimer[4] != null) {
                    waitingTimer[4]!!.dispose()
                    waitingTimer[4] = null
                }
            }
        }
    }


    @SuppressLint("CheckResult")
    fun subscribeToMessages() {
        if (hasAuth) {
            // Drops the previous stream first so two message streams never run at once. It is also
            // dropped when offline.
            updatesDisposable?.dispose()
            updatesDisposable = null
            if (hasNetworkConnection) {
                updatesDisposable = OrderingRepositoryProvider.instance.receiveMessages()
                        .addSchedulers()
                        .subscribe({ handleUpdates(it) }, { handleError(it) })
                // The token is refreshed only while online, as part of the same subscription step.
                if (StorageRepositoryImpl.getNeedUpdateNotificationToken()) {
                    FirebaseInstanceId.getInstance().instanceId.addOnSuccessListener { result ->
                        StorageRepositoryImpl.notificationToken = result.token
                    }
                }
            } else {
                // Retry once the network may be back
                Timer().schedule(object : TimerTask() {
                    override fun run() {
                        // Runs on the Timer's own thread. It keeps rescheduling every 5 seconds
                        // while hasAuth holds and hasNetworkConnection stays false, with a new
                        // Timer each time.
                        subscribeToMessages()
                    }
                }, 5000)
            }
        }
    }


    private fun getActivities() {
        disposables.add(OrderingRepositoryProvider.instance.getActivities()
                .addSchedulers()
                .subscribe(::handleUpdates, ::handleError))
    }

}
