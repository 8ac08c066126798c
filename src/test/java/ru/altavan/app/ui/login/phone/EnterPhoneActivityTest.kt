/*
 * Drives the phone entry screen under Robolectric with StandInBackend on port 8090.
 * agreedPhoneScreen ticks the four agreement checkboxes, which swaps the top registration block
 * for the bottom one. The tests then check that Next follows the number's validity for the chosen
 * country. They also check that a valid number leads through the SMS code screen to a stored
 * session.
 */
package ru.altavan.app.ui.login.phone

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.altavan.app.R
import ru.altavan.app.data.api.model.Country
import ru.altavan.app.data.storage.StorageRepositoryImpl
import ru.altavan.app.data.storage.StorageRepositoryProvider
import ru.altavan.app.ui.SplashActivity
import ru.altavan.app.ui.idleUntil
import ru.altavan.app.ui.login.country.CountrySelectionActivity
import ru.altavan.app.ui.login.sms_code.EXTRA_CODE_LENGTH
import ru.altavan.app.ui.login.sms_code.EXTRA_PHONE
import ru.altavan.app.ui.login.sms_code.EnterSmsCodeActivity
import standin.backend.StandInBackend

@RunWith(RobolectricTestRunner::class)
class EnterPhoneActivityTest {
    private lateinit var backend: StandInBackend

    @Before
    fun setUp() { backend = StandInBackend().start(8090) }

    @After
    fun tearDown() = backend.shutdown()

    private fun agreedPhoneScreen() = Robolectric.buildActivity(EnterPhoneActivity::class.java).setup().get().apply {
        // Before any box is ticked, the bottom block is hidden.
        assertEquals(View.GONE, findViewById<View>(R.id.registration_bottom)!!.visibility)
        // performClick toggles each box and runs its listener, the same path a tap takes.
        listOf(R.id.agreement_check, R.id.over_year_old_check, R.id.use_your_helmet_check, R.id.use_working_transport_check)
            .forEach { findViewById<CheckBox>(it)!!.performClick() }
        assertEquals(View.VISIBLE, findViewById<View>(R.id.registration_bottom)!!.visibility)
        assertEquals(View.GONE, findViewById<View>(R.id.registration_top)!!.visibility)
    }

    @Test
    fun onlyValidNumberEnablesNext() {
        val screen = agreedPhoneScreen()
        val next = screen.findViewById<Button>(R.id.buttonNext)!!
        // With the default +7 country, five digits do not make a valid number; ten digits do.
        screen.findViewById<EditText>(R.id.editText_carrierNumber)!!.setText("99912")
        assertFalse(next.isEnabled)
        screen.findViewById<EditText>(R.id.editText_carrierNumber)!!.setText("9991234567")
        assertTrue(next.isEnabled)

        // The country control opens the country list; the chosen country is the one numbers are checked for.
        screen.findViewById<View>(R.id.rlClickConsumer)!!.performClick()
        // The country control started the list for a result; receiveResult then hands back Belarus
        // as if it had been picked.
        val countries = shadowOf(screen).nextStartedActivityForResult
        assertEquals(CountrySelectionActivity::class.java.name, countries.intent.component!!.className)
        shadowOf(screen).receiveResult(countries.intent, Activity.RESULT_OK, Intent().putExtra("country", Country("BY", "Belarus", 375)))
        // The label shows the returned phone code after a plus sign.
        assertEquals("+375", screen.findViewById<TextView>(R.id.country_code)!!.text.toString())
        // The ten digits already typed are not a valid Belarus number, so Next turns off with no
        // new input.
        assertFalse(next.isEnabled)
        screen.findViewById<EditText>(R.id.editText_carrierNumber)!!.setText("291234567")
        assertTrue(next.isEnabled)
    }

    @Test
    fun phoneAndSmsCodeLogIn() {
        val screen = agreedPhoneScreen()
        screen.findViewById<EditText>(R.id.editText_carrierNumber)!!.setText("9991234567")
        // Next asks the backend for an SMS code; the code screen starts only once the answer
        // arrives.
        screen.findViewById<Button>(R.id.buttonNext)!!.performClick()
        var smsIntent: Intent? = null
        assertTrue(idleUntil { smsIntent = shadowOf(screen).nextStartedActivity; smsIntent != null })
        assertEquals(EnterSmsCodeActivity::class.java.name, smsIntent!!.component!!.className)
        // The phone extra is the country code followed by the typed digits: 7 and 9991234567.
        assertEquals("79991234567", smsIntent!!.getStringExtra(EXTRA_PHONE))
        val code = backend.lastSmsCode("79991234567")!!
        // The length passed on equals the length of the code the backend issued.
        assertEquals(code.length, smsIntent!!.getIntExtra(EXTRA_CODE_LENGTH, 0))

        val smsScreen = Robolectric.buildActivity(EnterSmsCodeActivity::class.java, smsIntent).setup().get()
        // The number shows formatted on its own line: 79991234567 becomes +7 999 123-45-67.
        assertTrue(smsScreen.findViewById<TextView>(R.id.phoneNumberVerification)!!.text.endsWith("\n+7 999 123-45-67"))
        // Typing the full code is enough; no button is pressed.
        smsScreen.findViewById<EditText>(R.id.editTextSmsCode)!!.setText(code)
        var main: Intent? = null
        assertTrue(idleUntil { main = shadowOf(smsScreen).nextStartedActivity; main != null })
        assertEquals(SplashActivity::class.java.name, main!!.component!!.className)
        assertEquals("EnterSmsCodeActivity", main!!.getStringExtra("Source"))
        assertFalse(StorageRepositoryProvider.getInstance().getRefreshToken().isNullOrEmpty())
        // The phone is stored as digits only, with no plus sign or formatting.
        assertEquals("79991234567", StorageRepositoryImpl.getPhoneNumber())
    }
}
