package ru.altavan.app.data.api.model

/**
 * Being sealed, every subclass lives in this file, so an exhaustive when over ChatState fails to
 * compile until a newly added state is handled. States carrying a flag are data classes, so two
 * instances are equal only when the flag matches. The others are singleton objects.
 */
sealed class ChatState {
    /**
     * Waiting for the user to start the session
     */
    data class Waiting(val isLoading: Boolean = false) : ChatState()

    /**
     * Waiting for the user to confirm his age
     */
    object AgeConfirmation : ChatState()

    /**
     * Waiting for user to confirm that he has read and accepts term of use
     */
    object TermOfUseConfirmation : ChatState()

    /**
     * Waiting for user to write his email
     */
    object EmailSubmission : ChatState()

    /**
     * Waiting for user to upload photos of his documents
     */
    data class DocumentSubmission(val resendAfterError: Boolean = false) : ChatState()

    /**
     * Waiting for user to connect selfie to his account
     */
    data class SelfieSubmission(val resendAfterError: Boolean = false) : ChatState()

    /**
     * Waiting for user to connect card to his account
     */
    object CardAttaching : ChatState()

    /**
     * User finished uploading required info
     */
    object WaitingForVerification : ChatState()

    /**
     * Account registration finished
     */
    object RegistrationFinished : ChatState()

    /**
     * Account registration declined
     */
    object RegistrationDeclined : ChatState()

    /**
     * Main page of the user's passport has to be sent again
     */
    data class PassportMainPageResubmission(val resendAfterError: Boolean = false) : ChatState()

    /**
     * Registration page of the user's passport has to be sent again
     */
    data class PassportRegistrationPageResubmission(val resendAfterError: Boolean = false) : ChatState()

    /**
     * Selfie has to be sent again
     */
    data class SelfieResubmission(val resendAfterError: Boolean = false) : ChatState()
}
