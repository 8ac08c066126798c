/*
 * Builds profiles and checks the ChatState at which restoredState resumes the registration chat.
 * The profiles vary verification status, terms agreement, email, the passport images present with
 * their flag, and the cards and cardStepPassed inputs. The first test walks the steps in order;
 * the second covers profiles that have already been checked.
 */
package ru.altavan.app.domain

import org.junit.Assert.assertEquals
import org.junit.Test
import ru.altavan.app.data.api.model.CardsResponse
import ru.altavan.app.data.api.model.ChatState
import ru.altavan.app.data.api.model.PassportImageResponseModel
import ru.altavan.app.data.api.model.PassportImageType
import ru.altavan.app.data.api.model.PassportImageType.PassportScan1
import ru.altavan.app.data.api.model.PassportImageType.PassportScan2
import ru.altavan.app.data.api.model.PassportImageType.Selfie
import ru.altavan.app.data.api.model.ProfileResponse
import ru.altavan.app.data.api.model.VerificationStatus
import ru.altavan.app.domain.RegistrationChatInteractor.Companion.restoredState

/** Where the registration chat resumes, from the profile the service keeps. */
class RegistrationChatInteractorTest {

    /**
     * terms and email default to done, so tests state only what differs; images is a vararg after
     * them, so passing images by position needs terms and email spelled out.
     */
    private fun profile(status: VerificationStatus, terms: Boolean = true, email: String? = "a@b.ru", vararg images: Pair<PassportImageType, Boolean>) =
        ProfileResponse(surname = null, name = null, verificationStatus = status, isAgreeTermsOfUse = terms, email = email,
            passportImages = images.map { PassportImageResponseModel("p", it.first, it.second) })

    /**
     * In the first test, cardStepPassed alone separates CardAttaching from WaitingForVerification;
     * cards stay empty in both cases.
     */
    private fun state(p: ProfileResponse, cards: List<CardsResponse> = emptyList(), cardStepPassed: Boolean = false) = restoredState(p, cards, cardStepPassed)

    @Test
    fun aNewProfileGoesThroughTheStepsInOrder() {
        val all = arrayOf(PassportScan1 to true, PassportScan2 to true, Selfie to true)
        assertEquals(ChatState.AgeConfirmation, state(profile(VerificationStatus.New, terms = false)))
        assertEquals(ChatState.EmailSubmission, state(profile(VerificationStatus.DataWaiting, email = null)))
        // One scan present asks for documents; both scans move on to the selfie.
        assertEquals(ChatState.DocumentSubmission(), state(profile(VerificationStatus.DataWaiting, true, "a@b.ru", PassportScan1 to true)))
        assertEquals(ChatState.SelfieSubmission(), state(profile(VerificationStatus.DataWaiting, true, "a@b.ru", PassportScan1 to true, PassportScan2 to true)))
        // All three images with InProcess means cards come next, unless the card step is marked
        // passed.
        assertEquals(ChatState.CardAttaching, state(profile(VerificationStatus.InProcess, true, "a@b.ru", *all)))
        assertEquals(ChatState.WaitingForVerification, state(profile(VerificationStatus.InProcess, true, "a@b.ru", *all), cardStepPassed = true))
    }

    @Test
    fun aCheckedProfileIsFinishedResentOrDeclined() {
        // Approved wins even with terms false, so an approved status overrides missing early
        // steps.
        assertEquals(ChatState.RegistrationFinished, state(profile(VerificationStatus.Approved, terms = false)))
        // With NotApproved, a false page flag asks for the pages again, and a false selfie flag on
        // its own asks for the selfie.
        assertEquals(ChatState.PassportRegistrationPageResubmission(),
            state(profile(VerificationStatus.NotApproved, true, "a@b.ru", PassportScan1 to true, PassportScan2 to false, Selfie to false)))
        assertEquals(ChatState.SelfieResubmission(), state(profile(VerificationStatus.NotApproved, true, "a@b.ru", Selfie to false)))
        // No false flag leaves nothing to resend, so registration is declined.
        assertEquals(ChatState.RegistrationDeclined, state(profile(VerificationStatus.NotApproved, true, "a@b.ru", PassportScan1 to true)))
    }
}
