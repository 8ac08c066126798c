/*
 * Walks the chat-style full registration screen against a backend on port 8090. Each step is
 * driven by an action or send click, and the test waits until the presenter's chatState reaches
 * the next state. Photo steps run DocumentsCaptureActivity separately and hand its result back by
 * hand. Tests that begin at the documents step first store the terms agreement and email through
 * ProfileRepositoryProvider. The profile fetched at the end confirms what the server kept.
 */
package ru.altavan.app.ui.main.fullRegistration

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import ru.altavan.app.R
import ru.altavan.app.data.api.model.ChatState
import ru.altavan.app.data.api.model.VerificationStatus
import ru.altavan.app.data.repository.ProfileRepositoryProvider
import ru.altavan.app.ui.main.documentsCapture.DocumentsCaptureActivity
import ru.altavan.app.ui.main.profileInfo.installFileProvider
import ru.altavan.app.ui.main.profileInfo.logInAs
import ru.altavan.app.ui.main.profileInfo.waitFor
import standin.backend.StandInBackend

@RunWith(RobolectricTestRunner::class)
class FullRegistrationActivityTest {
    private val backend = StandInBackend()

    /**
     * Every test starts a fresh backend and logs in as the same account.
     */
    @Before fun setUp() { backend.start(8090); logInAs(backend, "79990002203") }
    @After fun tearDown() = backend.shutdown()

    private fun FullRegistrationActivity.click(id: Int) = requireViewById<View>(id).performClick()
    /**
     * Polls through waitFor until the presenter's state equals the given one. DocumentSubmission()
     * and SelfieSubmission() are built fresh at each call, so the match relies on equals, not
     * identity.
     */
    private fun FullRegistrationActivity.reaches(state: ChatState) = waitFor { presenter.chatState == state }
    private fun FullRegistrationActivity.lastMessage() = (requireViewById<RecyclerView>(R.id.chatList).adapter as ChatAdapter).currentList.last()

    private fun FullRegistrationActivity.sendEmail(email: String) {
        requireViewById<EditText>(R.id.messageInputField).setText(email)
        click(R.id.messageSendButton)
    }

    @Test
    fun goesThroughAgeTermsAndEmailUpToTheDocuments() {
        val activity = Robolectric.buildActivity(FullRegistrationActivity::class.java).setup().get()
        assertTrue(activity.reaches(ChatState.AgeConfirmation))
        activity.click(R.id.chatActionButton)
        assertTrue(activity.reaches(ChatState.TermOfUseConfirmation))
        activity.click(R.id.chatActionButton)
        assertTrue(activity.reaches(ChatState.EmailSubmission))

        // An address with no domain adds an Error message to the chat and leaves the state at
        // EmailSubmission.
        activity.sendEmail("rider@")
        assertTrue(waitFor { activity.lastMessage().type == MessageType.Error })
        assertEquals(ChatState.EmailSubmission, activity.presenter.chatState)

        activity.sendEmail("rider@example.com")
        assertTrue(activity.reaches(ChatState.DocumentSubmission()))
        val profile = ProfileRepositoryProvider.getInstance().getProfile().blockingGet()
        assertTrue(profile.isAgreeTermsOfUse)
        assertEquals("rider@example.com", profile.email)

        activity.click(R.id.takePhotoButton)
        // The photo button must start DocumentsCaptureActivity; no result is delivered in this
        // test.
        assertEquals(DocumentsCaptureActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    @Test
    fun sendsTheCapturedPassportPagesAndSelfie() {
        // The FileProvider setup comes before any capture in this class.
        installFileProvider()
        ProfileRepositoryProvider.getInstance().sendAgreeWithTermOfUse().blockingAwait()
        ProfileRepositoryProvider.getInstance().saveEmail("rider@example.com").blockingAwait()
        val activity = Robolectric.buildActivity(FullRegistrationActivity::class.java).setup().get()
        assertTrue(activity.reaches(ChatState.DocumentSubmission()))

        activity.click(R.id.takePhotoButton)
        // With no requested page the capture takes two shots. After they are delivered, the chat
        // moves to the selfie step, whose capture takes one shot.
        activity.deliver(capture(null))
        assertTrue(activity.reaches(ChatState.SelfieSubmission()))
        activity.click(R.id.takePhotoButton)
        activity.deliver(capture(DocumentsCaptureActivity.SELFIE))
        assertTrue(activity.reaches(ChatState.CardAttaching))

        val profile = ProfileRepositoryProvider.getInstance().getProfile().blockingGet()
        // The count of 3 matches the two passport shots and the one selfie delivered above.
        assertEquals(3, profile.passportImages.size)
        assertEquals(VerificationStatus.Approved, profile.verificationStatus) // the stand-in approves documents at once
    }

    @Test
    fun theRegistrationPagePickerIsTitledForThatPage() {
        installFileProvider()
        ProfileRepositoryProvider.getInstance().sendAgreeWithTermOfUse().blockingAwait()
        ProfileRepositoryProvider.getInstance().saveEmail("rider@example.com").blockingAwait()
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE)
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "gallery"; name = "gallery.Pick" } })
        val activity = Robolectric.buildActivity(FullRegistrationActivity::class.java).setup().get()
        assertTrue(activity.reaches(ChatState.DocumentSubmission()))

        activity.click(R.id.pickFromGalleryButton)
        confirmDialog() // the main page's prompt
        // The main page comes back as the passport_main_page URI taken from a real capture, the
        // way a gallery returns a picked image.
        activity.deliver(Intent().setData(Uri.parse(capture(null).getStringExtra("passport_main_page"))))
        confirmDialog() // "Страница с пропиской"
        val chooser = shadowOf(activity).nextStartedActivityForResult
        // The registration page picker is expected under request code 5 with its own title.
        assertEquals(5, chooser.requestCode)
        assertEquals(activity.getString(R.string.passport_registration_page_chooser_title), chooser.intent.getStringExtra(Intent.EXTRA_TITLE))
    }

    /**
     * Presses the positive button of the latest AlertDialog and idles so that its click handler
     * runs before the test goes on.
     */
    private fun confirmDialog() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Hands the capture result back to whoever started the capture, as Android does on return. */
    private fun FullRegistrationActivity.deliver(data: Intent) =
        shadowOf(this).receiveResult(shadowOf(this).nextStartedActivityForResult.intent, Activity.RESULT_OK, data)

    /** The result DocumentsCaptureActivity hands back, taken with the stand-in camera. */
    private fun capture(page: String?): Intent {
        // The activity is built but not yet set up, so the camera permission can be granted on its
        // application first. Setup then creates the screen with the permission in place.
        val controller = Robolectric.buildActivity(DocumentsCaptureActivity::class.java,
            Intent().putExtra("extra_key_requested_page", page))
        shadowOf(controller.get().application).grantPermissions(android.Manifest.permission.CAMERA)
        val capture = controller.setup().get()
        // A null page means two shots and a named page such as SELFIE means one. Each shot waits
        // for the accept button to become visible before pressing it.
        repeat(if (page == null) 2 else 1) {
            capture.requireViewById<View>(R.id.takePictureButton).performClick()
            assertTrue(waitFor { capture.requireViewById<View>(R.id.acceptPictureButton).visibility == View.VISIBLE })
            capture.requireViewById<View>(R.id.acceptPictureButton).performClick()
        }
        assertEquals(Activity.RESULT_OK, shadowOf(capture).resultCode)
        return shadowOf(capture).resultIntent
    }
}
