/*
 * Checks the profile screen for a logged-in phone. The screen must show the number, and the edit
 * button must start the profile-editing screen. The logout button must finish the screen with
 * RESULT_OK and an "exit" extra set to true, which is what the caller receives.
 */
package ru.altavan.app.ui.main.profileInfo

import android.app.Activity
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
import ru.altavan.app.R
import ru.altavan.app.ui.main.profileEdit.ProfileEditActivity
import standin.backend.StandInBackend

@RunWith(RobolectricTestRunner::class)
class ProfileInfoActivityTest {
    private val backend = StandInBackend()

    @Before fun setUp() { backend.start(8090); logInAs(backend, "79990002201") }
    @After fun tearDown() = backend.shutdown()

    @Test
    fun showsTheProfileOpensEditingAndLogsOut() {
        val activity = Robolectric.buildActivity(ProfileInfoActivity::class.java).setup().get()
        // Only the last four digits are matched, so the check holds however the full number is
        // formatted.
        assertTrue(waitFor { activity.requireViewById<TextView>(R.id.phoneNumberTextView).text.endsWith("2201") })

        activity.requireViewById<android.view.View>(R.id.editProfileButton).performClick()
        assertEquals(ProfileEditActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)

        activity.requireViewById<android.view.View>(R.id.logoutButton).performClick()
        // Logout reports through the activity result rather than by starting another screen.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertTrue(shadowOf(activity).resultIntent.getBooleanExtra("exit", false))
        assertTrue(activity.isFinishing)
    }
}
