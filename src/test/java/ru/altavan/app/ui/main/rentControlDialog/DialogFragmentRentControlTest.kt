package ru.altavan.app.ui.main.rentControlDialog

import android.os.Looper
import android.bluetooth.BluetoothManager
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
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
import org.robolectric.android.controller.ActivityController
import kotlinx.android.synthetic.main.activity_map.*
import ru.altavan.app.R
import ru.altavan.app.data.api.model.ActivityData
import ru.altavan.app.data.api.model.ActivityStatus
import ru.altavan.app.data.api.model.MapCoordinates
import ru.altavan.app.ui.main.activityOf
import ru.altavan.app.ui.main.idleUntil
import ru.altavan.app.ui.main.logIn
import ru.altavan.app.ui.main.map.MapActivity
import ru.altavan.app.ui.main.startBikeRide
import ru.altavan.app.ui.main.phoneWithBluetoothAt
import ru.altavan.app.ui.main.releaseLockControllers
import ru.altavan.app.ui.main.startBackend
import ru.altavan.app.ui.main.startScooterRide
import ru.altavan.app.data.repository.OrderingRepositoryProvider
import standin.devices.NinebotLockStandIn
import standin.devices.OfoLockStandIn
import standin.backend.StandInBackend

@RunWith(RobolectricTestRunner::class)
class DialogFragmentRentControlTest {
    private lateinit var backend: StandInBackend
    private val bike = "10000001"
    private var map: ActivityController<MapActivity>? = null

    @Before
    fun setUp() {
        backend = startBackend()
        logIn(backend)
    }

    @After
    fun tearDown() {
        map?.pause()?.stop()?.destroy()
        shadowOf(Looper.getMainLooper()).idle()
        releaseLockControllers("10000004", "S.100001")
        backend.shutdown()
    }

    private fun clickInPanel(data: ActivityData, button: Int): DialogFragmentRentControl {
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        host.setTheme(R.style.AppTheme)
        val panel = DialogFragmentRentControl.newInstance(data)
        panel.show(host.supportFragmentManager, "panel")
        idleUntil { panel.view != null }
        panel.requireView().findViewById<LinearLayout>(button)!!.performClick()
        return panel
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

    /** Opens the map and rents scooter [id] while it is open: the ride reaches the map over the scooter socket. */
    private fun openMapAndRent(id: String, at: MapCoordinates): MapActivity {
        map = Robolectric.buildActivity(MapActivity::class.java).setup()
        assertTrue(idleUntil { backend.openSockets(backend.world.accounts.values.single().id) >= 2 })
        startScooterRide(id, at)
        return map!!.get()
    }

    /** Taps the map's row of the ride on [id] and waits for its panel. */
    private fun MapActivity.openRidePanel(id: String): DialogFragmentRentControl {
        assertTrue(idleUntil { (rentPanels.getChildAt(0) as TextView).text.contains(id) })
        rentPanels.getChildAt(0).performClick()
        assertTrue(idleUntil { supportFragmentManager.findFragmentByTag("rent_control")?.view != null })
        return supportFragmentManager.findFragmentByTag("rent_control") as DialogFragmentRentControl
    }

    /** "Режим ожидания" on the panel, then "Далее" on the lock instruction it shows. */
    private fun MapActivity.pauseThroughTheInstruction(panel: DialogFragmentRentControl) {
        panel.requireView().findViewById<LinearLayout>(R.id.waitingButton)!!.performClick()
        assertTrue(idleUntil { supportFragmentManager.findFragmentByTag("DgFragmentScooterCodeStartRentInstruction")?.view != null })
        supportFragmentManager.findFragmentByTag("DgFragmentScooterCodeStartRentInstruction")!!.requireView()
            .findViewById<Button>(R.id.nextButton)!!.performClick()
    }

    /**
     * A Ninebot scooter with a code lock, rented while the map is open (the ride reaches the map
     * over the scooter socket): the map's panel shows the code; pausing passes the lock
     * instruction and locks the scooter over Bluetooth, a confirmed pause, resuming unlocks it.
     */
    @Test
    fun pauseThenResumeANinebotScooterOverBluetooth() {
        val scooter = backend.world.vehicles.getValue("S.100001")
        val lock = NinebotLockStandIn(scooter.id, scooter.mac, 0x1C42, backend.locks.ninebotToken(scooter, 0x1C42))
        val at = MapCoordinates(56.484, 84.95)
        phoneWithBluetoothAt(at)
        lock.advertise()
        val screen = openMapAndRent(scooter.id, at)
        lock.locked = false

        val dialogs = screen.supportFragmentManager
        var panel = screen.openRidePanel(scooter.id)
        panel.requireView().findViewById<LinearLayout>(R.id.showLockCodeButton)!!.performClick()
        assertTrue(idleUntil { dialogs.findFragmentByTag("DialogFragmentScooterLockCode")?.view != null })
        val code = dialogs.findFragmentByTag("DialogFragmentScooterLockCode")!!.requireView()
        assertEquals("2580", listOf(R.id.lockCodeDigit1, R.id.lockCodeDigit2, R.id.lockCodeDigit3, R.id.lockCodeDigit4)
            .joinToString("") { code.findViewById<TextView>(it)!!.text })
        screen.pauseThroughTheInstruction(panel)
        assertTrue(idleUntil { activityOf(scooter.id)?.status == ActivityStatus.WAITING && !panel.isAdded })
        assertTrue(idleUntil { lock.locked && lock.poweredOff })

        // The pause is confirmed: the map shows the ride paused and does not open the panel again by itself.
        assertTrue(!activityOf(scooter.id)!!.waitingNotConfirmed)
        val paused = screen.getString(R.string.map_status_waiting)
        assertTrue(idleUntil { (screen.rentPanels.getChildAt(0) as TextView).text.contains(paused) })
        assertEquals(null, dialogs.findFragmentByTag("rent_control"))
        // The rider opens the panel from the ride's row; resuming there unlocks.
        panel = screen.openRidePanel(scooter.id)
        panel.requireView().findViewById<LinearLayout>(R.id.resumeRentButton)!!.performClick()
        assertTrue(idleUntil { activityOf(scooter.id)?.status == ActivityStatus.ORDERED && !panel.isAdded })
        assertTrue(!lock.locked && lock.lampOn)
    }

    /** A Ninebot pause asked for before the scooter is found over Bluetooth waits, and goes once it is found. */
    @Test
    fun aNinebotPauseWaitsUntilTheScooterIsFound() {
        val scooter = backend.world.vehicles.getValue("S.100001")
        val lock = NinebotLockStandIn(scooter.id, scooter.mac, 0x1C42, backend.locks.ninebotToken(scooter, 0x1C42))
        val at = MapCoordinates(56.484, 84.95)
        phoneWithBluetoothAt(at)
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(BluetoothManager::class.java)!!.adapter).setEnabled(true) // on, the scooter out of reach
        val screen = openMapAndRent(scooter.id, at)
        lock.locked = false

        val panel = screen.openRidePanel(scooter.id)
        screen.pauseThroughTheInstruction(panel)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.VISIBLE, panel.requireView().findViewById<View>(R.id.progressBarIndeterminate2)!!.visibility)
        assertEquals(ActivityStatus.ORDERED, activityOf(scooter.id)!!.status)

        lock.advertise()
        assertTrue(idleUntil { activityOf(scooter.id)?.status == ActivityStatus.WAITING && lock.locked })
    }

    /** An Ofo bike resumes by opening its lock from the panel; closing the lock by hand pauses the ride. */
    @Test
    fun resumeAnOfoBikeOverBluetoothAndCloseItsLockByHand() {
        val ofo = backend.world.vehicles.getValue("10000004")
        val lock = OfoLockStandIn(ofo.mac, backend.locks.ofoKey(ofo))
        val at = MapCoordinates(56.486, 84.952)
        phoneWithBluetoothAt(at)
        lock.advertise()
        OrderingRepositoryProvider.instance.openBikeLockBl(ofo.id, at, 1, false).blockingGet()
        var riding: ActivityData? = null
        assertTrue(idleUntil { riding = activityOf(ofo.id); riding?.status == ActivityStatus.ORDERED })
        clickInPanel(riding!!, R.id.waitingButton)
        assertTrue(idleUntil { activityOf(ofo.id)?.status == ActivityStatus.WAITING })

        val panel = clickInPanel(activityOf(ofo.id)!!, R.id.resumeRentButton)
        assertTrue(idleUntil { lock.open && activityOf(ofo.id)?.status == ActivityStatus.ORDERED })
        lock.close()
        assertTrue(idleUntil { activityOf(ofo.id)?.status == ActivityStatus.WAITING && !panel.isAdded })
    }
}
