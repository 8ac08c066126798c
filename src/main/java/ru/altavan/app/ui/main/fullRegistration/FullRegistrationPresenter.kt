/*
 * Drives the full registration chat. On first view attach it starts the chat in the interactor and
 * forwards every chat state and message list to viewState. Each user action method then passes one
 * step to that interactor. Typed text and the chosen passport and selfie images are kept in
 * fields, each image as a URI string plus Base64 data, so the Resend methods can send the same
 * data again without the view supplying it.
 */
package ru.altavan.app.ui.main.fullRegistration

import android.net.Uri
import io.reactivex.functions.Consumer
import moxy.InjectViewState
import ru.altavan.app.data.api.model.ChatState
import ru.altavan.app.data.repository.AnalyticService
import ru.altavan.app.domain.RegistrationChatInteractor
import ru.altavan.app.domain.RegistrationChatInteractorProvider
import ru.altavan.app.ui.base.BasePresenter

@InjectViewState
class FullRegistrationPresenter(analyticService: AnalyticService) :
    BasePresenter<FullRegistrationView>(analyticService) {

    /**
     * Read once from RegistrationChatInteractorProvider.instance when the presenter is built;
     * every method below works through this one reference.
     */
    private val registrationChatInteractor: RegistrationChatInteractor =
        RegistrationChatInteractorProvider.instance

    /**
     * Latest text reported by onMessageTextChanged; onSendEmailClick sends it as it stands at
     * click time, unchanged since construction if nothing was typed.
     */
    private var userMessage = ""

    /**
     * Moxy calls this once, when the first view attaches; the two consumers push each chat state
     * and message list into viewState, which keeps the newest of each for views that attach later.
     */
    override fun onFirstViewAttach() {

        registrationChatInteractor.startRegistrationChat(
            Consumer { chatState -> viewState.updateChatState(chatState) },
            Consumer { messages -> viewState.updateChatMessages(messages) }
        )
    }

    fun onAgeConfirmed() {
        registrationChatInteractor.sendAgeConfirmation()
    }

    fun onMessageTextChanged(message: String) {
        userMessage = message
    }

    fun onSendEmailClick() {
        registrationChatInteractor.sendEmail(userMessage)
    }

    fun onTermOfUseAcceptClick() {
        registrationChatInteractor.sendAcceptTermOfUse()
    }

    /**
     * Main page pair, null until onDocumentsPhotosTaken, onPassportMainPagePicked or
     * onPassportMainPageReselected stores it; the registration page pair below works the same way.
     */
    private var attachedMainPagePhoto: String? = null
    private var attachedMainPageBase64: String? = null

    private var attachedRegistrationPagePhoto: String? = null
    private var attachedRegistrationPageBase64: String? = null

    /**
     * Stores both pages before sending them, so onDocumentsPhotosResend and the per-page Resend
     * methods can later send the same data again.
     */
    fun onDocumentsPhotosTaken(
        mainPageUri: String,
        mainPageBase64: String,
        registrationPageUri: String,
        registrationPageBase64: String
    ) {
        attachedMainPagePhoto = mainPageUri
        attachedMainPageBase64 = mainPageBase64

        attachedRegistrationPagePhoto = registrationPageUri
        attachedRegistrationPageBase64 = registrationPageBase64

        registrationChatInteractor.sendDocumentsPhotos(
            mainPageUri,
            mainPageBase64,
            registrationPageUri,
            registrationPageBase64
        )
    }

    /**
     * Needs all four fields set, else the first !! on a null value throws NullPointerException.
     */
    fun onDocumentsPhotosResend() {

        registrationChatInteractor.sendDocumentsPhotos(
            attachedMainPagePhoto!!,
            attachedMainPageBase64!!,
            attachedRegistrationPagePhoto!!,
            attachedRegistrationPageBase64!!
        )
    }

    /**
     * Only stores the main page and sends nothing; onPassportRegistrationPagePicked sends both
     * pages once it finds this page stored.
     */
    fun onPassportMainPagePicked(mainPageUri: Uri, mainPageBase64: String) {
        attachedMainPagePhoto = mainPageUri.toString()
        attachedMainPageBase64 = mainPageBase64
    }


    /**
     * Replaces the stored main page and sends only this page through the resend path, leaving the
     * registration page untouched.
     */
    fun onPassportMainPageReselected(mainPageUrl: String, mainPageBase64: String) {
        attachedMainPagePhoto = mainPageUrl
        attachedMainPageBase64 = mainPageBase64
        registrationChatInteractor.resendPassportMainPagePhoto(mainPageUrl, mainPageBase64)
    }

    fun onPassportMainPageResend() {
        registrationChatInteractor.resendPassportMainPagePhoto(
            attachedMainPagePhoto!!,
            attachedMainPageBase64!!
        )
    }

    fun onPassportRegistrationPagePicked(
        registrationPageUri: Uri,
        registrationPageBase64: String
    ) {
        attachedRegistrationPagePhoto = registrationPageUri.toString()
        attachedRegistrationPageBase64 = registrationPageBase64

        // Sends both pages only when the main page is already stored. Picking the main page and
        // then the registration page sends both. In the reverse order the registration page is
        // stored and nothing is sent until it is picked again.
        if (attachedMainPagePhoto != null && attachedRegistrationPagePhoto != null && attachedMainPageBase64 != null && registrationPageBase64 != null) {
            registrationChatInteractor.sendDocumentsPhotos(
                attachedMainPagePhoto!!,
                attachedMainPageBase64!!,
                attachedRegistrationPagePhoto!!,
                attachedRegistrationPageBase64!!
            )
        }
    }

    fun onPassportRegistrationPageReselected(
        registrationPageUrl: String,
        registrationPageBase64: String
    ) {
        attachedRegistrationPagePhoto = registrationPageUrl
        attachedRegistrationPageBase64 = registrationPageBase64
        registrationChatInteractor.resendPassportRegistrationPagePhoto(
            registrationPageUrl,
            registrationPageBase64
        )
    }

    fun onPassportRegistrationPageResend() {
        registrationChatInteractor.resendPassportRegistrationPagePhoto(
            attachedRegistrationPagePhoto!!,
            attachedRegistrationPageBase64!!
        )
    }

    /**
     * Selfie pair, null until onSelfiePicked or onSelfieReselected stores it.
     */
    private var attachedSelfiePhoto: String? = null
    private var attachedSelfieBase64: String? = null

    fun onSelfiePicked(selfieUri: String, selfieBase64: String) {
        attachedSelfiePhoto = selfieUri
        attachedSelfieBase64 = selfieBase64

        if (attachedSelfiePhoto != null && attachedSelfieBase64 != null) {
            registrationChatInteractor.sendSelfiePhotos(attachedSelfiePhoto!!, attachedSelfieBase64!!)
        }
    }


    /**
     * Sends the stored selfie again through sendSelfiePhotos, and does nothing if no selfie has
     * been stored yet.
     */
    fun onSelfieResend() {
        if (attachedSelfiePhoto != null && attachedSelfieBase64 != null) {
            registrationChatInteractor.sendSelfiePhotos(attachedSelfiePhoto!!, attachedSelfieBase64!!)
        }
    }

    /**
     * Stores the new selfie and sends it through resendSelfie rather than sendSelfiePhotos, the
     * call that onSelfieResubmissionResend repeats.
     */
    fun onSelfieReselected(selfieUrl: String, selfieBase64: String) {
        attachedSelfiePhoto = selfieUrl
        attachedSelfieBase64 = selfieBase64
        registrationChatInteractor.resendSelfie(selfieUrl, selfieBase64)
    }

    /**
     * Unlike onSelfieResend there is no null check, so calling this before any selfie is stored
     * throws NullPointerException.
     */
    fun onSelfieResubmissionResend() {
        registrationChatInteractor.resendSelfie(attachedSelfiePhoto!!, attachedSelfieBase64!!)
    }

    fun onAttachCardClick() {
        registrationChatInteractor.sendAttachBankCardMessage()
    }

    fun onSkipCardAttachClick() {
        registrationChatInteractor.sendSkipCardAttachMessage()
    }


    /**
     * Reads the interactor's current state on every access; nothing is cached here.
     */
    val chatState: ChatState
        get() = registrationChatInteractor.getChatState()
}
