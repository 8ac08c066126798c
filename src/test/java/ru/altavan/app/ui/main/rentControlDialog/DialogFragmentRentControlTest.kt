package ru.altavan.app.ui.main.rentControlDialog

import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import ru.altavan.app.R
import ru.altavan.app.data.api.model.ActivityData
import ru.altavan.app.data.api.model.ActivityStatus
import ru.altavan.app.data.api.model.MapCoordinates
import ru.altavan.app.ui.main.activityOf
import ru.altavan.app.ui.main.idleUntil
import ru.altavan.app.ui.main.logIn
import ru.altavan.app.ui.main.startBikeRide
import ru.altavan.app.ui.main.startBackend
import standin.backend.StandInBackend

@RunWith(RobolectricTestRunner::class)
class DialogFragmentRentControlTest {
    private lateinit var backend: StandInBackend
    private val bike = "10000001"

    @Before
    fun setUp() {
        backend = startBackend()
        logIn(backend)
    }

    @After
    fun tearDown() = backend.shutdown()

    private fun clickInPanel(data: ActivityData, button: Int) {
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        host.setTheme(R.style.AppTheme)
        val panel = DialogFragmentRentControl.newInstance(data)
        panel.show(host.supportFragmentManager, "panel")
        idleUntil { panel.view != null }
        panel.requireView().findViewById<LinearLayout>(button)!!.performClick()
    }

    @Test
    fun pauseThenResumeABike() {
        val riding = startBikeRide(bike, MapCoordinates(56.485, 84.948))

        clickInPanel(riding, R.id.waitingButton)
        var paused: ActivityData? = null
        assertTrue(idleUntil { paused = activityOf(bike); paused?.status == ActivityStatus.WAITING })

        clickInPanel(paused!!, R.id.resumeRentButton)
        assertTrue(idleUntil { activityOf(bike)?.status == ActivityStatus.ORDERED })
        assertEquals(bike, activityOf(bike)!!.vehicle.vehicleInfo.identifier)
    }
}
