/*
 * Loads the profile when the first view attaches and saves edited fields through the repository
 * singleton. Each call shows loading on subscribe, hides it when done and passes failures to
 * handleError. Camera-permission results lead to a takePhoto call. Every view call goes through
 * viewState, so Moxy stores or drops it by strategy.
 */
package ru.altavan.app.ui.main.profileEdit

import moxy.InjectViewState
import ru.altavan.app.addSchedulers
import ru.altavan.app.data.api.model.ProfileResponse
import ru.altavan.app.data.repository.AnalyticService
import ru.altavan.app.data.repository.ProfileRepositoryProvider
import ru.altavan.app.ui.base.BasePresenter
import java.util.Date

@InjectViewState
class ProfileEditPresenter(analyticService: AnalyticService) : BasePresenter<ProfileEditView>(analyticService) {

    /**
     * Last profile from getProfile; stays null until a load succeeds and is written nowhere else.
     */
    private var profile: ProfileResponse? = null

    override fun onFirstViewAttach() {
        getProfile()
    }

    fun getProfile() {
        ProfileRepositoryProvider.getInstance().getProfile()
            .addSchedulers()
            .doOnSubscribe { viewState.showLoading() }
            .doFinally { viewState.hideLoading() }
            .subscribe({
                profile = it
                viewState.showProfile(it)
            }, { handleError(it) })
    }

    fun saveProfile(email: String, fullname: String, dateOfBirth: Date?, avatarBase64: String) {
        ProfileRepositoryProvider.getInstance()
            .saveProfile(email, fullname, dateOfBirth, avatarBase64)
            .addSchedulers()
            .doOnSubscribe { viewState.showLoading() }
            .doOnTerminate { viewState.hideLoading() }
            .subscribe({
                // saveButtonEnabled uses AddToEndSingleStrategy, so a view attaching later still
                // sees the button disabled. The toast uses SkipStrategy and is lost if no view is
                // attached.
                viewState.saveButtonEnabled(false)
                viewState.showToast()
            }, { handleError(it) })
    }

    fun onCameraPermissionResult(requestCode: Int, hasPermission: Boolean, explanationNeeded: Boolean) {
        if (hasPermission) {
            onPermissionGranted(requestCode)
        } else {
            // The same requestCode is passed on to the view's permission request.
            viewState.requestCameraPermission(requestCode)
        }
    }

    /**
     * A denied request does nothing: no message and no new request.
     */
    fun onCameraPermissionRequestResult(requestCode: Int, hasPermission: Boolean) {
        if (hasPermission) {
            onPermissionGranted(requestCode)
        }
    }

    /**
     * requestCode is ignored; every grant leads to the same takePhoto call.
     */
    private fun onPermissionGranted(requestCode: Int) = viewState.takePhoto()
}
