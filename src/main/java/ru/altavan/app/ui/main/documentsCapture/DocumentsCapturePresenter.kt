/*
 * Runs the capture flow for passport pages and a selfie as a small state machine. The activity
 * reports the requested pages through onAttach, then permission, capture, accept and reshoot
 * events. Each event either sends the next DocumentsCaptureView state or ends capturing with the
 * stored URIs. For PassportPages the path runs main page take, confirm, registration page take,
 * confirm, finish.
 */
package ru.altavan.app.ui.main.documentsCapture

import android.net.Uri

import moxy.InjectViewState

import ru.altavan.app.data.repository.AnalyticService
import ru.altavan.app.ui.base.BasePresenter

@InjectViewState
class DocumentsCapturePresenter(analyticService: AnalyticService) : BasePresenter<DocumentsCaptureView>(analyticService) {

    /**
     * Set when a picture is taken and kept across reshoots until overwritten; all three are passed
     * to finishDocumentCapturing, with null for pages not taken.
     */
    private var passportMainPageUri: Uri? = null
    private var passportRegistrationPageUri: Uri? = null
    private var selfieUri: Uri? = null
    /**
     * Written by setCurrentState alongside each state sent to the view.
     */
    private var currentState: DocumentsCaptureView.State = DocumentsCaptureView.State.CheckPermissions

    /**
     * Defaults to PassportPages until onAttach replaces it.
     */
    private var requestedPage: RequestedPages = RequestedPages.PassportPages

    fun onAttach(requestedPage: RequestedPages) {
        this.requestedPage = requestedPage
    }

    /**
     * Every state change goes through here, so the stored state and the one shown by the view stay
     * equal.
     */
    private fun setCurrentState(value: DocumentsCaptureView.State) {
        currentState = value
        viewState.setState(currentState)
    }

    fun onPassportMainPagePictureTaken(uri: Uri) {
        setCurrentState(DocumentsCaptureView.State.ConfirmPassportMainPagePicture)
        passportMainPageUri = uri
    }

    fun onReshipPassportMainPageClick() {
        setCurrentState(DocumentsCaptureView.State.TakePassportMainPagePicture)
    }

    /**
     * Example: PassportPages continues to the registration page, MainPage finishes with only the
     * main page URI, and Selfie reports a mismatch through handleError.
     */
    fun onAcceptPassportMainPageClick() {
        when (requestedPage) {
            RequestedPages.PassportPages, RequestedPages.RegistrationPage -> {
                setCurrentState(DocumentsCaptureView.State.TakePassportRegistrationPagePicture)
            }
            RequestedPages.MainPage -> {
                viewState.finishDocumentCapturing(passportMainPageUri, passportRegistrationPageUri, selfieUri)
            }
            RequestedPages.Selfie -> {
                handleError(IllegalStateException("Requested page - $requestedPage, but made - ${RequestedPages.MainPage}"))
            }
        }
    }

    fun onPassportRegistrationPagePictureTaken(uri: Uri) {
        setCurrentState(DocumentsCaptureView.State.ConfirmPassportRegistrationPagePicture)
        passportRegistrationPageUri = uri
    }

    fun onReshipPassportRegistrationPageClick() {
        setCurrentState(DocumentsCaptureView.State.TakePassportRegistrationPagePicture)
    }

    /**
     * Finishing here passes passportMainPageUri too; for RegistrationPage it is null unless a main
     * page was taken earlier.
     */
    fun onAcceptPassportRegistrationPageClick() {
        when (requestedPage) {
            RequestedPages.MainPage, RequestedPages.Selfie -> {
                handleError(IllegalStateException("Requested page - $requestedPage, but made - ${RequestedPages.RegistrationPage}"))
            }
            RequestedPages.RegistrationPage, RequestedPages.PassportPages -> {
                viewState.finishDocumentCapturing(passportMainPageUri, passportRegistrationPageUri, selfieUri)
            }
        }
    }

    /**
     * Unlike the passport callbacks, this accepts a null URI and stores it as is.
     */
    fun onSelfiePictureTaken(uri: Uri?) {
        setCurrentState(DocumentsCaptureView.State.ConfirmSelfiePicture)
        selfieUri = uri
    }

    fun onReshipSelfieClick() {
        setCurrentState(DocumentsCaptureView.State.TakeSelfiePicture)
    }

    fun onAcceptSelfieClick() {
        when (requestedPage) {
            RequestedPages.MainPage, RequestedPages.RegistrationPage, RequestedPages.PassportPages -> {
                handleError(IllegalStateException("Requested page - $requestedPage, but made - ${RequestedPages.Selfie}"))
            }
            RequestedPages.Selfie -> {
                viewState.finishDocumentCapturing(passportMainPageUri, passportRegistrationPageUri, selfieUri)
            }
        }
    }

    /**
     * Picks the first take state: RegistrationPage skips the main page, and Selfie goes straight
     * to the selfie state.
     */
    fun onPermissionGranted() {
        when (requestedPage) {
            RequestedPages.MainPage, RequestedPages.PassportPages -> {
                setCurrentState(DocumentsCaptureView.State.TakePassportMainPagePicture)
            }
            RequestedPages.RegistrationPage -> {
                setCurrentState(DocumentsCaptureView.State.TakePassportRegistrationPagePicture)
            }
            RequestedPages.Selfie -> {
                setCurrentState(DocumentsCaptureView.State.TakeSelfiePicture)
            }
        }
    }

    /**
     * Which pictures the activity was asked for; this decides the first state and whether an
     * accept finishes or continues.
     */
    enum class RequestedPages {
        PassportPages, // Main & registration page
        MainPage,
        RegistrationPage,
        Selfie
    }
}
