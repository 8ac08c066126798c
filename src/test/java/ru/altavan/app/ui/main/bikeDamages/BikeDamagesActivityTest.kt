/*
 * Checks the damage-report screen against a backend started on port 8090 for each test after a
 * fresh login. Each test opens the screen for a vehicle number and waits for the damage checkboxes
 * to fill in. It then compares what is offered, enabled and sent with the reports the backend's
 * world recorded.
 */
package ru.altavan.app.ui.main.bikeDamages

import android.content.Intent
import android.view.View
import android.widget.CheckBox
import android.widget.LinearLayout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import ru.altavan.app.R
import ru.altavan.app.ui.main.find
import ru.altavan.app.ui.main.idleUntil
import ru.altavan.app.ui.main.logIn
import ru.altavan.app.ui.main.reportProblem.EXTRA_TRANSPORT_NUMBER
import standin.backend.StandInBackend

@RunWith(RobolectricTestRunner::class)
class BikeDamagesActivityTest {
    private val backend = StandInBackend()

    @Before
    fun setUp() {
        backend.start(8090)
        logIn(backend)
    }

    @After
    fun tearDown() = backend.shutdown()

    /**
     * Returns the activity with its checkboxes in list order. The assertTrue around idleUntil
     * fails the test if no row appears within the bounded wait, rather than returning an empty
     * list.
     */
    private fun damagesOf(number: String) = Robolectric.buildActivity(BikeDamagesActivity::class.java,
        Intent().putExtra(EXTRA_TRANSPORT_NUMBER, number)).setup().get().let { a ->
        val list = a.find<LinearLayout>(R.id.llDamages)
        assertTrue(idleUntil { list.childCount > 0 })
        a to (0 until list.childCount).map { list.getChildAt(it) as CheckBox }
    }

    @Test
    fun aChosenDamageIsSentAndNoLongerOffered() {
        val (activity, damages) = damagesOf("10000001")
        assertEquals(8, damages.size)
        // Send stays disabled until at least one damage is checked.
        assertFalse(activity.find<View>(R.id.btnSend).isEnabled)
        damages[0].performClick()
        assertTrue(activity.find<View>(R.id.btnSend).isEnabled)
        activity.find<View>(R.id.btnSend).performClick()
        assertTrue(idleUntil { activity.isFinishing })
        assertEquals(listOf("Saddle"), backend.world.damageReports.single().types) // the label is shown, the name is sent

        // Opening the same number again still lists the reported damage first, under its shown
        // label, but disabled, while the next damage stays selectable.
        val (_, again) = damagesOf("10000001")
        assertEquals("Седло", again[0].text.toString())
        assertFalse(again[0].isEnabled)
        assertTrue(again[1].isEnabled)
    }

    @Test
    fun aScooterNumberListsScooterDamages() {
        val (_, damages) = damagesOf("S.100001")
        assertEquals(15, damages.size)
    }
}
