/*
 * Runs the registration dialog as a state machine over two fields, messages and chatState. Every
 * change passes through setMessages and setState, so the consumers always receive the whole list
 * and the current state. Requests go through send, which adds a loading row and a busy Waiting
 * state. On success send hands over to the step's continuation, which is either showAfterPause
 * (question after PAUSE_MS) or next (question at once). Until startRegistrationChat installs the
 * consumers, the consumers are no-ops, so earlier changes go unseen.
 */
package ru.altavan.app.domain

import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.exceptions.CompositeException
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Consumer
import java.util.concurrent.TimeUnit
import ru.altavan.app.App
import ru.altavan.app.R
import ru.altavan.app.addSchedulers
import ru.altavan.app.data.api.model.CardsResponse
import ru.altavan.app.data.api.model.ChatState
import ru.altavan.app.data.api.model.PassportImageType
import ru.altavan.app.data.api.model.ProfileResponse
import ru.altavan.app.data.api.model.VerificationStatus
import ru.altavan.app.data.repository.PaymentRepositoryProvider
import ru.altavan.app.data.repository.ProfileRepositoryProvider
import ru.altavan.app.data.storage.StorageRepositoryImpl
import ru.altavan.app.ui.main.fullRegistration.ChatMessage
import ru.altavan.app.ui.main.fullRegistration.MessageDirection
import ru.altavan.app.ui.main.fullRegistration.MessageType

/**
 * The registration chat: age, terms of use, e-mail, passport pages, selfie, bank card, then waiting
 * for verification. It keeps the messages and the state and hands both to the consumers given to
 * startRegistrationChat on the main thread. Every step shows the user's answer and a loading row,
 * sends it to the profile service, then shows the next question after a short pause (the Keep*
 * lambdas) or an error row. The state on start is worked out from the profile and the cards.
 */
class RegistrationChatInteractor {

    private val profileRepository = ProfileRepositoryProvider.getInstance()
    /**
     * Starts as a Waiting that is not loading; restoredHistory maps any Waiting state to the terms
     * question.
     */
    private var chatState: ChatState = ChatState.Waiting()
    private var messages: List<ChatMessage> = emptyList()
    /**
     * No-op consumers until startRegistrationChat replaces both.
     */
    private var stateConsumer: Consumer<ChatState> = Consumer { }
    private var messagesConsumer: Consumer<List<ChatMessage>> = Consumer { }

    fun getChatState(): ChatState = chatState

    fun startRegistrationChat(stateConsumer: Consumer<ChatState>, messagesConsumer: Consumer<List<ChatMessage>>) {
        this.stateConsumer = stateConsumer
        this.messagesConsumer = messagesConsumer
        // Busy state while the profile and the cards load together.
        setState(ChatState.Waiting(isLoading = true))
        // zip needs both requests to succeed; if either fails, the error consumer runs once with
        // that error.
        Single.zip(profileRepository.getProfile(), PaymentRepositoryProvider.instance.getCards(), ProfileWithCardEntries)
            .addSchedulers()
            .subscribe(Consumer { (profile, cards) ->
                val state = restoredState(profile, cards, StorageRepositoryImpl.getIsRegistrationCardAttachStepPassed())
                // The history replaces the list rather than being appended, so a restart shows
                // only the greeting and the current question.
                showAfterPause(restoredHistory(state), KeepRestoredChatHistory, state)
            }, Consumer { error ->
                setMessages(listOf(message(errorText(error), type = MessageType.Error)))
                // After a load error the chat stays in a plain Waiting with just the error row;
                // nothing here retries.
                setState(ChatState.Waiting())
            })
    }

    fun sendAgeConfirmation() {
        // The age answer is shown locally and no request is sent. restoredState asks for age again
        // until the terms are accepted.
        setMessages(messages + outgoing(App.context.getString(R.string.registration_chat_outgoing_age_confirm_message)))
        // messages already contains the age answer here, because setMessages on the previous line
        // assigned it before this argument is built.
        showAfterPause(messages + message(TERMS_OF_USE), KeepTermOfUseMessages, ChatState.TermOfUseConfirmation)
    }

    /**
     * If the request fails, the state returns to TermOfUseConfirmation so the user can accept
     * again.
     */
    fun sendAcceptTermOfUse() = send(
        outgoing(App.context.getString(R.string.registration_chat_outgoing_term_of_use_confirm_message)),
        profileRepository.sendAgreeWithTermOfUse(), ChatState.TermOfUseConfirmation
    ) { showAfterPause(messages + message(EMAIL), KeepEmailSubmissionMessages, ChatState.EmailSubmission) }

    /**
     * The e-mail is shown and sent exactly as typed.
     */
    fun sendEmail(email: String) = send(outgoing(email), profileRepository.saveEmail(email), ChatState.EmailSubmission) {
        showAfterPause(messages + message(DOCUMENTS), KeepDocumentSubmissionMessages, ChatState.DocumentSubmission())
    }

    /**
     * Two outgoing photo rows. andThen sends the registration page only after the main page
     * succeeds. A failure of either request lands in DocumentSubmission with resendAfterError.
     */
    fun sendDocumentsPhotos(mainPageUri: String, mainPageBase64: String, registrationPageUri: String, registrationPageBase64: String) = send(
        listOf(outgoing("", mainPageUri), outgoing("", registrationPageUri)),
        profileRepository.sendPassportMainPagePhoto(mainPageBase64)
            .andThen(profileRepository.sendPassportRegistrationPagePhoto(registrationPageBase64)),
        ChatState.DocumentSubmission(resendAfterError = true)
    ) { next(message(SELFIE), ChatState.SelfieSubmission()) }

    /**
     * Resubmission steps go straight to waiting for verification, because restoredState only
     * produces them for a profile that was refused.
     */
    fun resendPassportMainPagePhoto(mainPageUrl: String, mainPageBase64: String) = send(
        outgoing("", mainPageUrl), profileRepository.sendPassportMainPagePhoto(mainPageBase64),
        ChatState.PassportMainPageResubmission(resendAfterError = true)
    ) { next(message(WAITING), ChatState.WaitingForVerification) }

    fun resendPassportRegistrationPagePhoto(registrationPageUrl: String, registrationPageBase64: String) = send(
        outgoing("", registrationPageUrl), profileRepository.sendPassportRegistrationPagePhoto(registrationPageBase64),
        ChatState.PassportRegistrationPageResubmission(resendAfterError = true)
    ) { next(message(WAITING), ChatState.WaitingForVerification) }

    /**
     * After the selfie the card question appears at once through next, with no pause.
     */
    fun sendSelfiePhotos(selfieUri: String, selfieBase64: String) = send(
        outgoing("", selfieUri), profileRepository.sendSelfiePhoto(selfieBase64),
        ChatState.SelfieSubmission(resendAfterError = true)
    ) { next(message(CARD), ChatState.CardAttaching) }

    fun resendSelfie(selfieUrl: String, selfieBase64: String) = send(
        outgoing("", selfieUrl), profileRepository.sendSelfiePhoto(selfieBase64),
        ChatState.SelfieResubmission(resendAfterError = true)
    ) { next(message(WAITING), ChatState.WaitingForVerification) }

    fun sendAttachBankCardMessage() {
        // The flag is stored so that restoredState skips the card step after a restart even when
        // no card exists.
        StorageRepositoryImpl.putIsRegistrationCardAttachStepPassed(true)
        setMessages(messages + outgoing(App.context.getString(R.string.registration_chat_attach_card_button_label)))
        showAfterPause(messages + message(WAITING), KeepVerificationWaitingMessages, ChatState.WaitingForVerification)
    }

    fun sendSkipCardAttachMessage() {
        // Skipping stores the same flag as attaching does, so a restart treats both the same way.
        StorageRepositoryImpl.putIsRegistrationCardAttachStepPassed(true)
        setMessages(messages + outgoing(SKIP_CARD))
        showAfterPause(messages + message(WAITING), KeepSkipCardAttachMessages, ChatState.WaitingForVerification)
    }

    /** Shows the user's answer and a loading row, sends the request, then goes on or shows the error row and [stateOnError]. */
    private fun send(answer: ChatMessage, request: Completable, stateOnError: ChatState, onSent: () -> Unit) =
        send(listOf(answer), request, stateOnError, onSent)

    /**
     * Answers are reindexed to follow the current list; e.g. with 3 messages, two photos get
     * indexes 3 and 4.
     */
    private fun send(answers: List<ChatMessage>, request: Completable, stateOnError: ChatState, onSent: () -> Unit) {
        val answered = messages + answers.mapIndexed { i, m -> m.copy(index = messages.size + i) }
        // The loading row goes last, so setMessages(answered) removes it on success and the error
        // row takes its place on failure.
        setMessages(answered + message("", type = MessageType.Loading, index = answered.size))
        setState(ChatState.Waiting(isLoading = true))
        // On completion the loading row is removed before onSent adds the next question.
        request.addSchedulers().subscribe({
            setMessages(answered)
            onSent()
        }, Consumer { error ->
            setMessages(answered + message(errorText(error), type = MessageType.Error, index = answered.size))
            // The state becomes stateOnError, whose resendAfterError (where present) marks the
            // step as a retry.
            setState(stateOnError)
        })
    }

    /**
     * Appends the question and switches state immediately, without the pause and without a Waiting
     * state.
     */
    private fun next(question: ChatMessage, state: ChatState) = setMessages(messages + question).also { setState(state) }

    /**
     * The zip emits once, when the timer fires after PAUSE_MS, and passes next and the timer's 0L
     * to keep. keep decides what list is finally shown.
     */
    private fun showAfterPause(next: List<ChatMessage>, keep: BiFunction<List<ChatMessage>, Long, List<ChatMessage>>, state: ChatState) {
        setState(ChatState.Waiting(isLoading = true))
        Observable.zip(Observable.just(next), Observable.timer(PAUSE_MS, TimeUnit.MILLISECONDS), keep)
            .addSchedulers()
            .subscribe(Consumer { shown ->
                setMessages(shown)
                setState(state)
            })
    }

    private fun setState(state: ChatState) {
        chatState = state
        // The consumer is called on whatever thread calls setState; request results arrive through
        // addSchedulers.
        stateConsumer.accept(state)
    }

    private fun setMessages(list: List<ChatMessage>) {
        // Makes each index equal its position, e.g. indexes 0, 0, 3 become 0, 1, 2; items that are
        // already right are kept as they are.
        messages = list.mapIndexed { i, m -> if (m.index == i) m else m.copy(index = i) }
        messagesConsumer.accept(messages)
    }

    /**
     * The default index is the current size, so an appended message takes the next position.
     */
    private fun message(text: String, type: MessageType = MessageType.Message, index: Int = messages.size) =
        ChatMessage(index, MessageDirection.Incoming, type, text)

    private fun outgoing(text: String, imageUrl: String? = null) =
        ChatMessage(messages.size, MessageDirection.Outgoing, MessageType.Message, text, imageUrl)

    /**
     * For a CompositeException the first inner error's message is used; a null message falls back
     * to ERROR.
     */
    private fun errorText(error: Throwable): String =
        ((error as? CompositeException)?.exceptions?.first() ?: error).message ?: ERROR

    /** The questions already answered, then the one the state waits for. */
    private fun restoredHistory(state: ChatState): List<ChatMessage> {
        // The when is an expression with no else, so a new ChatState subtype will not compile
        // until it is mapped here.
        val question = when (state) {
            ChatState.AgeConfirmation -> AGE
            ChatState.EmailSubmission -> EMAIL
            is ChatState.DocumentSubmission -> DOCUMENTS
            is ChatState.SelfieSubmission -> SELFIE
            ChatState.CardAttaching -> CARD
            ChatState.WaitingForVerification -> WAITING
            ChatState.RegistrationFinished -> FINISHED
            ChatState.RegistrationDeclined -> DECLINED
            is ChatState.PassportMainPageResubmission -> RESEND_MAIN_PAGE
            is ChatState.PassportRegistrationPageResubmission -> RESEND_REGISTRATION_PAGE
            is ChatState.SelfieResubmission -> RESEND_SELFIE
            // Terms confirmation and any Waiting state both resume at the terms question.
            ChatState.TermOfUseConfirmation, is ChatState.Waiting -> TERMS_OF_USE
        }
        // Only the greeting and one question are rebuilt; earlier answers are not restored.
        return listOf(message(GREETING, index = 0), message(question, index = 1))
    }

    companion object {
        /**
         * A 700 ms pause before each delayed question.
         */
        private const val PAUSE_MS = 700L
        private const val GREETING = "Здравствуйте! Чтобы ездить без ограничений, пройдите полную регистрацию."
        private const val AGE = "Подтвердите, что вам исполнилось 18 лет."
        private const val TERMS_OF_USE = "Прочитайте и примите условия использования сервиса."
        private const val EMAIL = "Напишите ваш e-mail: на него придут чеки и новости."
        private const val DOCUMENTS = "Сфотографируйте главную страницу паспорта и страницу с пропиской."
        private const val SELFIE = "Теперь сделайте селфи с паспортом в руке."
        private const val CARD = "Привяжите банковскую карту для оплаты поездок."
        private const val SKIP_CARD = "Пропустить"
        private const val WAITING = "Спасибо! Мы проверим документы и сообщим о результате."
        private const val FINISHED = "Регистрация завершена. Приятных поездок!"
        private const val DECLINED = "К сожалению, регистрация отклонена."
        private const val RESEND_MAIN_PAGE = "Главная страница паспорта не читается, пришлите её ещё раз."
        private const val RESEND_REGISTRATION_PAGE = "Страница с пропиской не читается, пришлите её ещё раз."
        private const val RESEND_SELFIE = "Селфи не подошло, пришлите его ещё раз."
        private const val ERROR = "Не удалось отправить, попробуйте ещё раз."

        /**
         * Where a chat resumes: an approved profile is finished; a refused one resends the first
         * page the service marked bad, else is declined; otherwise the first step not yet done.
         */
        fun restoredState(profile: ProfileResponse, cards: List<CardsResponse>, cardStepPassed: Boolean): ChatState {
            // The types of the uploaded images; images without a type are dropped.
            val sent = profile.passportImages.mapNotNull { it.type }
            return when {
                // The branches are checked in order, so the verification result wins over any
                // unfinished step.
                profile.verificationStatus == VerificationStatus.Approved -> ChatState.RegistrationFinished
                // Picks the first image marked not good; if all are good or there are no images,
                // the result is null and the registration counts as declined.
                profile.verificationStatus == VerificationStatus.NotApproved -> when (profile.passportImages.firstOrNull { !it.isGood }?.type) {
                    PassportImageType.PassportScan1 -> ChatState.PassportMainPageResubmission()
                    PassportImageType.PassportScan2 -> ChatState.PassportRegistrationPageResubmission()
                    PassportImageType.Selfie -> ChatState.SelfieResubmission()
                    null -> ChatState.RegistrationDeclined
                }
                // E.g. a profile with an e-mail but terms not agreed still resumes at
                // AgeConfirmation.
                !profile.isAgreeTermsOfUse -> ChatState.AgeConfirmation
                profile.email.isNullOrEmpty() -> ChatState.EmailSubmission
                // Both pages are needed; a profile with only PassportScan1 goes back to
                // DocumentSubmission, which asks for both again.
                PassportImageType.PassportScan1 !in sent || PassportImageType.PassportScan2 !in sent -> ChatState.DocumentSubmission()
                PassportImageType.Selfie !in sent -> ChatState.SelfieSubmission()
                // No cards but the card step stored as passed resumes at waiting for verification.
                cards.isEmpty() && !cardStepPassed -> ChatState.CardAttaching
                else -> ChatState.WaitingForVerification
            }
        }
    }
}
