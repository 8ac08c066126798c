/*
 * Drives the screen for one user appeal: it loads the appeal by id, posts comments with attached
 * photos, closes the appeal and keeps the list of photos the view shows. Every network call has
 * the same shape. It shows loading on subscribe and hides it in doFinally. Success goes to
 * viewState and failures go to handleError. The subscription is passed to track. photoUriList and
 * photoList are parallel lists: onTakePhoto fills them, and they are emptied after a successful
 * send. sendMessage and closeAppeal reload using the appealId saved by the last userAppeal call.
 */
package ru.altavan.app.ui.main.userRequests.userAppeal

import android.content.Context
import android.net.Uri

import moxy.InjectViewState

import ru.altavan.app.App
import ru.altavan.app.R
import ru.altavan.app.addSchedulers
import ru.altavan.app.data.api.model.UserComment
import ru.altavan.app.data.repository.AnalyticService
import ru.altavan.app.data.repository.ConfigRepository
import ru.altavan.app.data.repository.VehicleDamagesRepositoryProvider
import ru.altavan.app.ui.base.BasePresenter
import ru.altavan.app.utils.DownloadManager

@InjectViewState
class UserAppealPresenter(analyticService: AnalyticService,
                          private val configRepository: ConfigRepository) : BasePresenter<UserAppealView>(analyticService) {

    /**
     * Entry i here and entry i in photoList describe the same photo. Every add and remove touches
     * both lists, so their positions stay aligned.
     */
    private val photoUriList: MutableList<Uri> = mutableListOf()
    private val photoList: MutableList<String> = mutableListOf()
    /**
     * Stays 0 until userAppeal runs. If userAppeal was never called, a reload after sending or
     * closing asks for id 0.
     */
    private var appealId = 0L

    fun userAppeal(id: Long) {
        appealId = id
        (VehicleDamagesRepositoryProvider.INSTANCE.getUserHandlingById(id)
                .addSchedulers()
                .doOnSubscribe { viewState.showLoading() }
                .doFinally { viewState.hideLoading() }
                .subscribe({ result ->
                    viewState.showUserAppeal(result)
                }, this::handleError)).track()
    }

    fun sendMessage(comment: String, number: Int) {
        (VehicleDamagesRepositoryProvider.INSTANCE.sendComment(
                number, UserComment(comment, if (photoList.isNotEmpty()) photoList else null))
                .addSchedulers()
                .doOnSubscribe { viewState.showLoading() }
                .doFinally { viewState.hideLoading() }
                .subscribe({ result ->
                    photoUriList.clear()
                    photoList.clear()
                    viewState.setupPhoto(photoUriList)
                    viewState.updateUserAppealUI()
                    // The view is reset whether or not result is true; only a true result triggers
                    // a fresh load of the appeal.
                    if (result) {
                        userAppeal(appealId)
                    }
                }, this::handleError)).track()
    }

    fun closeAppeal(number: Int) {
        (VehicleDamagesRepositoryProvider.INSTANCE.closeAppeal(number)
                .addSchedulers()
                .doOnSubscribe { viewState.showLoading() }
                .doFinally { viewState.hideLoading() }
                .subscribe({ result ->
                    viewState.updateUserAppealUI()
                    // updateUserAppealUI runs on every successful response; the appeal is reloaded
                    // only when result is true.
                    if (result) {
                        userAppeal(appealId)
                    }
                }, this::handleError)).track()
    }

    fun onTakePhoto(photoUri: Uri, base64Image: String) {
        photoUriList += photoUri
        photoList += base64Image
        viewState.validateForm()
        viewState.setupPhoto(photoUriList)
    }

    /**
     * position must be a valid index in both lists. An out-of-range value throws
     * IndexOutOfBoundsException before the view is updated.
     */
    fun onPhotoRemoved(position: Int) {
        photoUriList.removeAt(position)
        photoList.removeAt(position)
        viewState.validateForm()
        viewState.setupPhoto(photoUriList)
    }

    fun getWidthPhoto(): Float = configRepository.getWidthForPhotoProblems().toFloat()

    fun downloadFile(context: Context, fileId: String, id: String): Uri? {
        // The URL is two string resources followed by fileId. The first resource is read from the
        // application context and the second from the context passed in.
        val url = App.context.getString(R.string.server_prefix) + context.getString(R.string.photos_url) + fileId
        return DownloadManager.downloadFile(context, url, id)
    }
}
