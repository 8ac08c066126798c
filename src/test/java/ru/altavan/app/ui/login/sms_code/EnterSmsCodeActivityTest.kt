/*
 * Opens the SMS code screen for a phone that StandInBackend just sent a code to, types a code
 * derived from the issued one and waits for the error alert. Both tests expect the screen to stay
 * open with nothing started; they differ only in the phone and the code typed.
 */
package ru.altavan.app.ui.login.sms_code

import android.content.Intent
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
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
import ru.altavan.app.data.repository.AuthRepositoryProvider
import ru.altavan.app.ui.idleUntil
import standin.backend.StandInBackend

@RunWith(RobolectricTestRunner::class)
class EnterSmsCodeActivityTest {
    private lateinit var backend: StandInBackend

    @Before
    fun setUp() { backend = StandInBackend().start(8090) }

    @After
    fun tearDown() = backend.shutdown()

    /** Enters [code] for [phone] (a code was sent to it) and returns the error alert's text; the screen must stay open. */
    private fun errorAfterEntering(phone: String, code: (String) -> String): String {
        // Requesting a real code first gives the backend a code for this phone and gives the
        // intent its length.
        val length = AuthRepositoryProvider.instance.getSmsCode(phone).blockingGet().codeLength
        val intent = Intent(RuntimeEnvironment.getApplication(), EnterSmsCodeActivity::class.java)
            .putExtra(EXTRA_PHONE, phone).putExtra(EXTRA_CODE_LENGTH, length)
        val screen = Robolectric.buildActivity(EnterSmsCodeActivity::class.java, intent).setup().get()
        screen.findViewById<EditText>(R.id.editTextSmsCode)!!.setText(code(backend.lastSmsCode(phone)!!))
        var message: CharSequence? = null
        assertTrue(idleUntil {
            // Takes the message view of the newest dialog; a dialog that is not an AlertDialog
            // counts as no message yet.
            message = (ShadowDialog.getLatestDialog() as? AlertDialog)?.findViewById<TextView>(android.R.id.message)?.text
            message != null
        })
        assertNull(shadowOf(screen).nextStartedActivity)
        assertFalse(screen.isFinishing)
        return message.toString()
    }

    @Test
    fun wrongCodeIsRefused() {
        // Adds one to each digit mod 10, so every digit changes: 4719 becomes 5820, and 9 wraps to
        // 0.
        val message = errorAfterEntering("79995550011") { right -> right.map { '0' + (it - '0' + 1) % 10 }.joinToString("") }
        assertTrue(message, message.contains("Неверный код"))
    }

    @Test
    fun blockedUserIsTold() {
        // The correct code is typed; for this number the backend still refuses, with the
        // blocked-user error.
        val message = errorAfterEntering("79990000000") { it }
        assertTrue(message, message.startsWith(RuntimeEnvironment.getApplication().getString(R.string.user_blocked_error)))
    }
}
