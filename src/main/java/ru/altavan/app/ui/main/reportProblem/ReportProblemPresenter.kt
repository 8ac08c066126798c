/*
 * Two loads start when the view first attaches: the reason groups, shown behind the loading
 * indicator, and the address of the report's location. After that, check callbacks edit
 * report.reasonIds and push the current list to the view, photo callbacks edit photoUriList and
 * report.photos together, and onSendClick writes the typed number and comment into report before
 * posting it.
 */
package ru.altavan.app.ui.main.reportProblem

import android.net.Uri

import moxy.InjectViewState

import ru.altavan.app.App
import ru.altavan.app.R
import ru.altavan.app.addSchedulers
import ru.altavan.app.data.api.model.MapCoordinates
import ru.altavan.app.data.api.model.UserProblemsReport
import ru.altavan.app.data.repository.AnalyticService
import ru.altavan.app.data.repository.ConfigRepository
import ru.altavan.app.data.repository.LocationRepositoryProvider
import ru.altavan.app.data.repository.VehicleDamagesRepositoryProvider
import ru.altavan.app.ui.base.BasePresenter

/**
 * Collects one report: the chosen reasons, photos (Uri shown, base64 sent, kept at the same
 * index) and a comment, and posts it to userproblems. The server refuses a report with neither a
 * reason nor a comment, and that message is shown.
 */
@InjectViewState
class ReportProblemPresenter(analyticService: AnalyticService,
                             private val configRepository: ConfigRepository,
                             transportNumber: String?,
                             location: MapCoordinates) : BasePresenter<ReportProblemView>(analyticService) {

    /**
     * A null transport number is stored as an empty string.
     */
    private val report = UserProblemsReport(transportNumber = transportNumber ?: "", location = location)
    private val photoUriList: MutableList<Uri> = mutableListOf()

    override fun onFirstViewAttach() {
        VehicleDamagesRepositoryProvider.INSTANCE.getUserProblems()
                .addSchedulers()
                .doOnSubscribe { viewState.showLoading() }
                .doFinally { viewState.hideLoading() }
                .subscribe({ viewState.showAvailableProblems(it.problemGroups) }, this::handleError)
                .track()
        // A failed address lookup is replaced by a fixed error text, so the view still gets
        // showAddress and handleError is not called for it.
        LocationRepositoryProvider.instance.getPlaceName(report.location.latitude, report.location.longitude, true)
                .onErrorReturn { App.context.getString(R.string.get_address_error_text) }
                .addSchedulers()
                .subscribe({ viewState.showAddress(it) }, { it.printStackTrace() })
                .track()
    }

    fun onChecked(id: String) {
        // The contains check keeps each id at most once: checking the same id twice still leaves
        // one copy.
        if (!report.reasonIds.contains(id)) report.reasonIds += id
        onReasonsChanged()
    }

    fun onUnChecked(id: String) {
        report.reasonIds -= id
        onReasonsChanged()
    }

    private fun onReasonsChanged() {
        // toList hands the view a copy, not the report's own list.
        viewState.onCountRefresh(report.reasonIds.toList())
    }

    fun onTakePhoto(photoUri: Uri, base64Image: String) {
        photoUriList += photoUri
        report.photos += base64Image
        viewState.setupPhoto(photoUriList)
        viewState.onPhotoAdded()
    }

    fun onPhotoRemoved(position: Int) {
        photoUriList.removeAt(position)
        report.photos.removeAt(position)
        viewState.setupPhoto(photoUriList)
        viewState.onPhotoRemoved(position)
    }

    fun getWidthPhoto(): Float = configRepository.getWidthForPhotoProblems().toFloat()

    fun onSendClick(transportNumber: String, comment: String) {
        // The number from the screen replaces the one given to the constructor.
        report.transportNumber = transportNumber
        report.comment = comment
        // Send is disabled while the request runs. A failure enables it again, and success closes
        // the screen.
        VehicleDamagesRepositoryProvider.INSTANCE.sendUserProblemsReport(report)
                .addSchedulers()
                .doOnSubscribe { viewState.enableSendButton(false) }
                .subscribe({ viewState.closeScreen() }, { error ->
                    viewState.enableSendButton(true)
                    handleError(error)
                })
                .track()
    }
}
