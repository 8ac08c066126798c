/*
 * Holds the SMS-code screen logic and sends commands to EnterSmsCodeView through Moxy's view
 * state: it authenticates the phone with the entered code, reports errors, and runs a countdown
 * that the view turns into the new-code button's label.
 */
package ru.altavan.app.ui.login.sms_code

import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.exceptions.CompositeException
import moxy.InjectViewState
import ru.altavan.app.AmplitudeLogger
import ru.altavan.app.addSchedulers
import ru.altavan.app.data.api.exception.UserBlockedException
import ru.altavan.app.data.repository.AnalyticService
import ru.altavan.app.data.repository.AuthRepositoryProvider
import ru.altavan.app.ui.base.BasePresenter
import java.util.concurrent.TimeUnit

@InjectViewState
class EnterSmsCodePresenter(
        val phone: String,
        val codeLength: Int,
        analyticService: AnalyticService
) : BasePresenter<EnterSmsCodeView>(analyticService) {

    private var smsTimer: Disposable? = null

    override fun onDestroy() {
        super.onDestroy()
        stopTimer()
    }

    fun onCodeEntered(code: String) {

        // Loading shows on subscribe and hides in doFinally on both success and error; on success
        // the main screen opens before the phone number is saved.
        val auth = AuthRepositoryProvider
                .instance
                .auth(phone, code)
                .addSchedulers()
                .doOnSubscribe {
                    viewState.showLoading()
                }
                .doFinally {
                    viewState.hideLoading()
                }
                .subscribe({
                    AmplitudeLogger.successLoginLog()
                    viewState.startMainScreen()
                    viewState.savePhoneNumberAndRegion()
                }) { e ->
                    handleError(e)
                }

        auth.track()
    }

    fun onNewSmsRequested() {
        // Requesting a new code just closes this screen through the view.
        viewState.finish()
    }

    override fun handleError(rootError: Throwable) {

        val errorHandler = { error: Throwable ->

            if (!error.localizedMessage.isNullOrEmpty())
                AmplitudeLogger.failLoginLog(error.localizedMessage!!)

            when (error) {
                is UserBlockedException -> viewState.showUserBlockedError()
                else                    -> super.handleError(error)
            }
        }

        // A CompositeException is split so that each inner error is logged and shown on its own.
        if (rootError is CompositeException) {
            rootError.exceptions.forEach(errorHandler)
        } else {
            errorHandler(rootError)
        }
    }

    fun startSmsTimer() {
        // interval emits 0, 1, 2 and so on each second; takeWhile stops after 59, so the view gets
        // 60 ticks.
        smsTimer = Observable.interval(1, TimeUnit.SECONDS)
                .takeWhile {
                    it <= TIMER_VALUE
                }
                .run {
                    this.addSchedulers()
                }
                .subscribe {
                    viewState.updateSmsTime(it)
                }
    }

    /**
     * Disposing ends the countdown so that no ticks reach the view state after the presenter is
     * destroyed.
     */
    private fun stopTimer() {
        smsTimer?.dispose()
        smsTimer = null
    }
}

const val TIMER_VALUE: Int = 59
