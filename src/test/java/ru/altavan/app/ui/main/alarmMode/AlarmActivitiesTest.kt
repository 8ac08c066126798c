/*
 * Drives the two alarm screens under Robolectric: each is started with a vehicle number extra and
 * must show that number. On confirm it must finish and start a follow-up screen, which each test
 * checks by class name.
 */
package ru.altavan.app.ui.main.alarmMode

import android.content.Intent
import android.widget.Button
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.altavan.app.R

@RunWith(RobolectricTestRunner::class)
class AlarmActivitiesTest {

    /**
     * Shared by both tests. It builds the given screen through its full lifecycle, checks the
     * number, presses confirm and returns the activity with the intent it started next, so each
     * test only asserts where that intent leads.
     */
    private fun confirm(screen: Class<out android.app.Activity>): Pair<android.app.Activity, Intent> {
        val intent = Intent(RuntimeEnvironment.getApplication(), screen).putExtra(ALARM_KEY_NUMBER_VEHICLE, "S.100002")
        val activity = Robolectric.buildActivity(screen, intent).setup().get()
        assertEquals("S.100002", activity.findViewById<TextView>(R.id.tvVehicleNumber)!!.text.toString())
        activity.findViewById<Button>(R.id.confirmButton)!!.performClick()
        assertTrue(activity.isFinishing)
        return activity to shadowOf(activity).nextStartedActivity
    }

    @Test
    fun zoneAlarmReturnsToTheMap() {
        assertEquals("ru.altavan.app.ui.main.map.MapActivity", confirm(AlarmModeActivity::class.java).second.component!!.className)
    }

    @Test
    fun paymentAlarmOpensTheWallet() {
        val (activity, next) = confirm(AlarmPaymentActivity::class.java)
        assertEquals(activity.getString(R.string.title_anxiety_payment), activity.findViewById<TextView>(R.id.tvAlarmTitle)!!.text.toString())
        assertEquals("ru.altavan.app.ui.main.wallet.MyWalletActivity", next.component!!.className)
    }
}
