/*
 * Drives the rental finish screen end to end under Robolectric, against a backend started for each
 * test with an account logged in on it. Each test starts a ride and places the phone at given
 * coordinates. It then calls finishWithPhoto, which opens the screen with the rental's details,
 * answers its photo request with a real JPEG and presses finish. The outcome is read back from the
 * backend's record of the rental: inside an end zone the rental ends, and outside one a dialog
 * refuses it and the rental stays ordered. A Ninebot scooter must also end up locked and powered
 * off over Bluetooth.
 */
package ru.altavan.app.ui.main.scooterRentFinish

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.widget.Button
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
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
import ru.altavan.app.data.api.model.ActivityStatus
import ru.altavan.app.data.api.model.MapCoordinates
import ru.altavan.app.ui.main.activityOf
import ru.altavan.app.ui.main.idleUntil
import ru.altavan.app.ui.main.logIn
import ru.altavan.app.ui.main.startBikeRide
import ru.altavan.app.ui.main.startBackend
import ru.altavan.app.ui.main.phoneWithBluetoothAt
import ru.altavan.app.ui.main.standAt
import ru.altavan.app.ui.main.startScooterRide
import standin.backend.StandInBackend
import standin.devices.NinebotLockStandIn
import java.io.File

@RunWith(RobolectricTestRunner::class)
class VehicleRentFinishActivityTest {
    /**
     * Assigned in setUp, so every test and tearDown see the backend started for that test.
     */
    private lateinit var backend: StandInBackend
    /**
     * Used by both bike tests and as the default vehicle of finishWithPhoto, so the ride started
     * and the screen finished refer to the same rental.
     */
    private val bike = "10000002"
    /**
     * A getter rather than a stored value, so each access asks Robolectric for the application of
     * the test now running.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        backend = startBackend()
        // Granting location, camera and storage up front keeps the screen from stopping at
        // permission prompts that no test answers.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        // Must follow startBackend, since logging in talks to the backend just started.
        logIn(backend)
    }

    @After
    fun tearDown() = backend.shutdown()

    /** Takes the photo of [id] ([page] of the capture screen) through the finish screen and presses "finish". */
    private fun finishWithPhoto(id: String = bike, page: String = "bike_general_photo"): VehicleRentFinishActivity {
        // The extras below are copied from the backend's current rental of id, so the test fails
        // here if no ride was started for that vehicle.
        val data = activityOf(id)!!
        // The zone extra is fixed to "use-center" for every vehicle; the other extras follow the
        // rental record, so bikes and scooters share this helper.
        val intent = Intent(app, VehicleRentFinishActivity::class.java)
            .putExtra("extra_vehicle_number", id).putExtra("extra_vehicle_type", data.vehicle.model.type)
            .putExtra("extra_vehicle_driver_type", data.lockDriver)
            .putExtra("extra_vehicle_lock_type", data.lockType).putExtra("extra_vehicle_need_lock", data.useLockCode)
            .putExtra("extra_activity_status", data.status).putExtra("extra_first_zone_use", "use-center")
        // setup() runs create, start and resume, so the screen is fully laid out before its
        // buttons are clicked.
        val screen = Robolectric.buildActivity(VehicleRentFinishActivity::class.java, intent).setup().get()
        // The next button is expected to launch the photo screen for a result, which is what the
        // following lines inspect.
        screen.findViewById<Button>(R.id.nextButton)!!.performClick()
        val capture = shadowOf(screen).nextStartedActivityForResult
        assertEquals(VehiclePhotoCaptureActivity::class.java.name, capture.intent.component!!.className)
        // The requested page differs by vehicle: bikes default to "bike_general_photo", while the
        // scooter test passes "scooter_general_free_photo".
        assertEquals(page, capture.intent.getStringExtra("extra_key_requested_page"))

        // The photo is an actual file in the app's cache, so the screen gets a readable image
        // rather than a bare URI.
        val photo = File(app.cacheDir, "parked.jpg")
        // A 40 by 30 bitmap compressed to JPEG at quality 80 is small but decodable, and use
        // closes the stream before the screen reads the file.
        photo.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, it) }
        // Hands the photo back as a successful result of the very intent the screen started, with
        // the file URI as a string under "vehicle_photo_key".
        shadowOf(screen).receiveResult(capture.intent, Activity.RESULT_OK,
            Intent().putExtra("vehicle_photo_key", Uri.fromFile(photo).toString()))
        // The screen is returned without waiting, because finishing goes through the backend and
        // callers poll for its outcome with idleUntil.
        screen.findViewById<Button>(R.id.okButton)!!.performClick()
        return screen
    }

    @Test
    fun finishInsideAnEndZoneWithAPhoto() {
        // The ride starts at one point and the phone is then moved to the end point, so the finish
        // is judged by where the phone stands now.
        startBikeRide(bike, MapCoordinates(56.483, 84.945))
        standAt(56.4846, 84.9476) // inside "end-center"
        val screen = finishWithPhoto()
        // Polls until the screen closes itself, which happens only once the backend accepts the
        // finish.
        assertTrue(idleUntil { screen.isFinishing })
        val ended = activityOf(bike)!!
        // NA marks the rental as no longer active, after the backend has closed it.
        assertEquals(ActivityStatus.NA, ended.status)
        assertEquals(listOf("end-center"), ended.order!!.insideEndZones)
        assertEquals(0.0, ended.order!!.summaryWithdrawn.value, 0.0) // the first minute is free
    }

    @Test
    fun finishOutsideAnEndZoneIsRefused() {
        startBikeRide(bike, MapCoordinates(56.483, 84.945))
        // Chosen inside the use zone, so the only reason for refusal is that no end zone covers
        // this point.
        standAt(56.4995, 84.9600) // in the use zone, in no end zone
        val screen = finishWithPhoto()
        // The refusal is shown as a dialog; the test waits for it to be visible before checking
        // that nothing else changed.
        assertTrue(idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true })
        assertFalse(screen.isFinishing)
        assertNotNull(activityOf(bike))
        // The rental is still present and still ORDERED, so a refused finish leaves the ride
        // running.
        assertEquals(ActivityStatus.ORDERED, activityOf(bike)!!.status)
    }

    @Test
    fun finishingANinebotScooterLocksItOverBluetooth() {
        // getValue throws if the backend's world has no vehicle with this id, which fails the test
        // before any lock is set up.
        val scooter = backend.world.vehicles.getValue("S.100002")
        // The lock is given the same number that backend.locks uses to derive its token, so the
        // app's commands built from the backend's token are accepted by this lock.
        val lock = NinebotLockStandIn(scooter.id, scooter.mac, 0x0B15, backend.locks.ninebotToken(scooter, 0x0B15))
        // The phone has Bluetooth and stands inside an end zone before the lock advertises and the
        // ride starts.
        phoneWithBluetoothAt(MapCoordinates(56.4846, 84.9476)) // inside "end-center"
        lock.advertise()
        startScooterRide(scooter.id, MapCoordinates(56.487, 84.943))
        // Unlocking before the finish means the later check proves that finishing locked the
        // scooter, not that it started out locked.
        lock.locked = false
        // The scooter's capture page differs from the bike default, so it is passed explicitly.
        val screen = finishWithPhoto(scooter.id, "scooter_general_free_photo")
        assertTrue(idleUntil { screen.isFinishing })
        assertTrue(idleUntil { lock.locked && lock.poweredOff }) // the stand-in reads a write just after acknowledging it
        // Checked last, after the lock state, so both the Bluetooth lock and the backend's closing
        // of the rental are required.
        assertEquals(ActivityStatus.NA, activityOf(scooter.id)!!.status)
    }
}
