/*
 * Loads the user's requests on demand and hands them to the view; a loading indicator covers the
 * request, and errors go to handleError.
 */
package ru.altavan.app.ui.main.userRequests

import moxy.InjectViewState

import ru.altavan.app.addSchedulers
import ru.altavan.app.data.repository.AnalyticService
import ru.altavan.app.data.repository.VehicleDamagesRepositoryProvider
import ru.altavan.app.ui.base.BasePresenter

@InjectViewState
class UserRequestsPresenter(analyticService: AnalyticService) : BasePresenter<UserRequestsView>(analyticService) {

    /**
     * Nothing in this presenter calls it; each call starts a new request.
     */
    fun loadUserRequest() {
        VehicleDamagesRepositoryProvider.INSTANCE.getUserHandling()
                .addSchedulers()
                .doOnSubscribe { viewState.showLoading() }
                .doFinally { viewState.hideLoading() }
                .subscribe({ viewState.showUserRequests(it) }, this::handleError)
                .track()
    }
}
