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
import ru.altavan.app.data.api.model.AbsoluteDateTime
import ru.altavan.app.data.api.model.ActivityData
import ru.altavan.app.data.api.model.MapCoordinates
import ru.altavan.app.data.repository.OrderingRepositoryProvider
import ru.altavan.app.data.storage.StorageRepositoryImpl
import ru.altavan.app.ui.main.idleUntil
import ru.altavan.app.ui.main.logIn
import ru.altavan.app.ui.main.startBackend
import ru.altavan.app.ui.main.startBikeRide
import ru.altavan.app.ui.main.rentControlDialog.DialogFragmentRentControl
import standin.backend.StandInBackend
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class DialogFragmentLowBatteryTest {
    private lateinit var backend: StandInBackend

    @Before
    fun setUp() {
        backend = startBackend()
        logIn(backend)
    }

    @After
    fun tearDown() = backend.shutdown()

    /** The running ride as the backend reports it, with a payment holiday of [minutes] that began [ago] seconds ago. */
    private fun rideOnHoliday(minutes: Int?, ago: Int): ActivityData {
        startBikeRide("10000003", MapCoordinates(56.4945, 84.947))
        val r = OrderingRepositoryProvider.instance.getActivities().blockingGet().activities.first()
        val holiday = if (minutes == null) r else r.copy(paymentHolidayMinutes = minutes, paymentHolidayStartDateTime = Date(),
            absolutePaymentHolidayStartDateTime = AbsoluteDateTime(Date(), ago))
        return ActivityData(holiday, StorageRepositoryImpl.getVehicleModels().first { it.id == r.bikeModelId })
    }

    private fun show(data: ActivityData): Pair<AppCompatActivity, DialogFragmentLowBattery> {
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        host.setTheme(R.style.AppTheme)
        val dialog = DialogFragmentLowBattery.newInstance(data)
        dialog.show(host.supportFragmentManager, "lowBattery")
        idleUntil { dialog.view != null }
        return host to dialog
    }

    @Test
    fun holidayCountsDownThenConfirmOpensThePanel() {
        val (host, dialog) = show(rideOnHoliday(minutes = 5, ago = 120))
        val timer = dialog.requireView().findViewById<TextView>(R.id.lowBatteryTimer)!!.text.toString()
        assertTrue(timer, timer == "03:00" || timer.startsWith("02:5")) // 5 min less the 2 already spent
        dialog.requireView().findViewById<Button>(R.id.confirmButton)!!.performClick()
        idleUntil { host.supportFragmentManager.findFragmentByTag(DialogFragmentRentControl::class.java.simpleName) != null }
        assertNotNull(host.supportFragmentManager.findFragmentByTag(DialogFragmentRentControl::class.java.simpleName))
    }

    @Test
    fun withoutAHolidayTheDialogCloses() {
        val (host, _) = show(rideOnHoliday(minutes = null, ago = 0))
        assertTrue(idleUntil { host.supportFragmentManager.findFragmentByTag("lowBattery") == null })
    }
}
