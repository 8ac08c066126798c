/*
 * Tests the profile-editing screen against a backend logged in as one phone. Each test opens the
 * screen and waits until the phone number shows that the profile has loaded. It then types a name
 * and an e-mail and presses save. The saved profile is read back through the profile repository.
 * It must hold the name, e-mail and birth date when a date was picked, and no birth date when none
 * was. When the e-mail is malformed, an error dialog appears and no e-mail reaches the server.
 */
package ru.altavan.app.ui.main.profileEdit

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.os.Looper
import android.widget.EditText
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import ru.altavan.app.R
import ru.altavan.app.data.repository.ProfileRepositoryProvider
import ru.altavan.app.ui.main.profileInfo.logInAs
import ru.altavan.app.ui.main.profileInfo.waitFor
import ru.altavan.app.utils.DateFormatterUtil
import standin.backend.StandInBackend

@RunWith(RobolectricTestRunner::class)
class ProfileEditActivityTest {
    private val backend = StandInBackend()

    @Before fun setUp() { backend.start(8090); logInAs(backend, "79990002202") }
    @After fun tearDown() = backend.shutdown()

    /**
     * The fields are filled only after the loaded profile has put the phone number on screen, so
     * the typed name and e-mail are the last values written to them.
     */
    private fun openFilled(email: String): ProfileEditActivity {
        val activity = Robolectric.buildActivity(ProfileEditActivity::class.java).setup().get()
        assertTrue(waitFor { activity.requireViewById<TextView>(R.id.phoneNumberText).text.isNotEmpty() })
        activity.requireViewById<EditText>(R.id.editTextName).setText("Анна Петрова")
        activity.requireViewById<EditText>(R.id.editTextEmail).setText(email)
        return activity
    }

    @Test
    fun savesNameEmailAndThePickedBirthDate() {
        val activity = openFilled("anna@example.com")
        activity.requireViewById<android.view.View>(R.id.frameLayoutDateOfBirth).performClick()
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        // DatePickerDialog months count from zero, so 2 means March and the date is 14 March 1990.
        picker.updateDate(1990, 2, 14)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Lets the main looper process the positive click so the picked date reaches the date
        // field before save is pressed.
        shadowOf(Looper.getMainLooper()).idle()
        activity.requireViewById<android.view.View>(R.id.btnSaveProfile).performClick()

        assertTrue(waitFor { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.data_saved_success_toast) })
        val saved = ProfileRepositoryProvider.getInstance().getProfile().blockingGet()
        // Of the typed "Анна Петрова", only the first word is expected back as the saved name.
        assertEquals("Анна", saved.name)
        assertEquals("anna@example.com", saved.email)
        // The saved UTC date is passed through the same formatter the field uses, so the check
        // holds whatever format the field shows.
        assertEquals(activity.requireViewById<EditText>(R.id.editTextDateOfBirth).text.toString(), DateFormatterUtil.getFormattedDate(saved.birthDateUtc))
    }

    @Test
    fun savingOnlyTheNameKeepsAMissingBirthDateMissing() {
        val activity = openFilled("anna@example.com")
        activity.requireViewById<android.view.View>(R.id.btnSaveProfile).performClick()

        assertTrue(waitFor { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.data_saved_success_toast) })
        // When the date picker is never touched, birthDateUtc stays null after a save.
        assertEquals(null, ProfileRepositoryProvider.getInstance().getProfile().blockingGet().birthDateUtc)
    }

    @Test
    fun anInvalidEmailIsRefusedWithAnErrorAndNotSaved() {
        val activity = openFilled("anna@")
        activity.requireViewById<android.view.View>(R.id.btnSaveProfile).performClick()

        // A malformed address is refused with a dialog whose message mentions "e-mail", and the
        // server profile's e-mail stays null.
        assertTrue(waitFor { ShadowDialog.getLatestDialog()?.requireViewById<TextView>(android.R.id.message)?.text?.contains("e-mail") == true })
        assertEquals(null, ProfileRepositoryProvider.getInstance().getProfile().blockingGet().email)
    }
}
