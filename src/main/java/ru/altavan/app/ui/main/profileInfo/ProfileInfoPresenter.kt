/*
 * Loads the profile from the repository and forwards it to the view state through showProfileInfo,
 * with failures passed to handleError from BasePresenter. onFirstViewAttach runs this once for a
 * new presenter, and getProfile repeats the same request when the activity restarts.
 */
package ru.altavan.app.ui.main.profileInfo

import moxy.InjectViewState

import ru.altavan.app.addSchedulers
import ru.altavan.app.data.repository.AnalyticService
import ru.altavan.app.data.repository.ProfileRepositoryProvider
import ru.altavan.app.ui.base.BasePresenter

@InjectViewState
class ProfileInfoPresenter(analyticService: AnalyticService) : BasePresenter<ProfileInfoView>(analyticService) {
    override fun onFirstViewAttach() {
        ProfileRepositoryProvider.getInstance().getProfile().addSchedulers()
                .subscribe({ viewState.showProfileInfo(it) }, ::handleError)
    }

    fun getProfile() {
        ProfileRepositoryProvider.getInstance().getProfile().addSchedulers()
                .subscribe({ viewState.showProfileInfo(it) }, ::handleError)
    }
}
