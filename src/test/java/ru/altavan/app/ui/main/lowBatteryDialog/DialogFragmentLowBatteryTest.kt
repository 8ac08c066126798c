/*
 * Shows the low-battery dialog for a running scooter ride and checks both outcomes. With a payment
 * holiday under way, it counts down the time left and its confirm button opens the rent control
 * panel. Without a holiday, it dismisses itself. The ride's state is set by advancing the
 * backend's clock, and the dialog is built from the activity the server then reports.
 */
package ru.altavan.app.ui.main.lowBatteryDialog

import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import ru.altavan.app.R
import ru.altavan.app.data.api.model.ActivityData
import ru.altavan.app.data.api.model.MapCoordinates
import ru.altavan.app.ui.main.activityOf
import ru.altavan.app.ui.main.idleUntil
import ru.altavan.app.ui.main.logIn
import ru.altavan.app.ui.main.releaseLockControllers
import ru.altavan.app.ui.main.startBackend
import ru.altavan.app.ui.main.startScooterRide
import ru.altavan.app.ui.main.rentControlDialog.DialogFragmentRentControl
import standin.backend.StandInBackend

@RunWith(RobolectricTestRunner::class)
class DialogFragmentLowBatteryTest {
    /**
     * Set in setUp through startBackend, which retries while an earlier run still holds port 8090.
     */
    private lateinit var backend: StandInBackend

    @Before
    fun setUp() {
        backend = startBackend()
        logIn(backend)
    }

    @After
    fun tearDown() {
        releaseLockControllers("S.100002") // the rent panel's Ninebot controller would outlive this test's Bluetooth
        backend.shutdown()
    }

    /** The running scooter ride as the backend reports it, its payment holiday begun [ago] seconds ago (none for null). */
    private fun rideOnHoliday(ago: Long?): ActivityData {
        startScooterRide("S.100002", MapCoordinates(56.487, 84.943))
        // The first advance drops the charge below the low mark; the second then ages the holiday
        // by ago. With null, neither advance happens and the ride keeps its charge.
        if (ago != null) {
            backend.advanceTime(7500) // the charge (64 %) falls below the model's low mark
            backend.advanceTime(ago)
        }
        return activityOf("S.100002")!!
    }

    private fun show(data: ActivityData): Pair<AppCompatActivity, DialogFragmentLowBattery> {
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        host.setTheme(R.style.AppTheme)
        val dialog = DialogFragmentLowBattery.newInstance(data)
        dialog.show(host.supportFragmentManager, "lowBattery")
        // The wait's result is ignored here; the tests below read the view directly and fail there
        // if it never appeared.
        idleUntil { dialog.view != null }
        return host to dialog
    }

    @Test
    fun holidayCountsDownThenConfirmOpensThePanel() {
        val (host, dialog) = show(rideOnHoliday(ago = 120))
        val timer = dialog.requireView().findViewById<TextView>(R.id.lowBatteryTimer)!!.text.toString()
        // With ago = 120, the timer reads 08:00 or a little under, allowing for seconds that pass
        // while the test runs.
        assertTrue(timer, timer == "08:00" || timer.startsWith("07:5")) // the world's 10 min less the 2 already spent
        dialog.requireView().findViewById<Button>(R.id.confirmButton)!!.performClick()
        // Confirm opens the rent panel under the simple class name of DialogFragmentRentControl as
        // its tag; the wait gives the transaction time to commit.
        idleUntil { host.supportFragmentManager.findFragmentByTag(DialogFragmentRentControl::class.java.simpleName) != null }
        assertNotNull(host.supportFragmentManager.findFragmentByTag(DialogFragmentRentControl::class.java.simpleName))
    }

    @Test
    fun withoutAHolidayTheDialogCloses() {
        val (host, _) = show(rideOnHoliday(ago = null))
        // Without a holiday the dialog removes itself, which shows as the tag given in show no
        // longer being found.
        assertTrue(idleUntil { host.supportFragmentManager.findFragmentByTag("lowBattery") == null })
    }
}
