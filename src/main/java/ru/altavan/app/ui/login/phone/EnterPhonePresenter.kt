/*
 * Requests an SMS code for the submitted phone and reports the outcome to the view.
 */
package ru.altavan.app.ui.login.phone

import moxy.InjectViewState

import ru.altavan.app.addSchedulers
import ru.altavan.app.data.repository.AnalyticService
import ru.altavan.app.data.repository.AuthRepositoryProvider
import ru.altavan.app.ui.base.BasePresenter

@InjectViewState
class EnterPhonePresenter(analyticService: AnalyticService) : BasePresenter<EnterPhoneView>(
    analyticService
) {

    /**
     * Loading shows on subscribe and hides in doFinally, so both success and failure clear it;
     * success passes the phone and the response to the view, and errors go to the base
     * handleError.
     */
    fun onSubmitClick(phone: String) {
        AuthRepositoryProvider.instance.getSmsCode(phone)
            .addSchedulers()
            .doOnSubscribe { viewState.showLoading() }
            .doFinally { viewState.hideLoading() }
            .subscribe({ smsCodeinfo ->
                viewState.showEnterSmsCodeScreen(phone, smsCodeinfo)
            }, this::handleError)
    }
}
