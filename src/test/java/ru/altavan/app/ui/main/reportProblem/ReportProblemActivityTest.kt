/*
 * Tests the problem-report screen against a backend on port 8090. One test sets a location and a
 * geocoder answer, then scans a vehicle number through the QR-scanner screen. It ticks a reason,
 * picks a photo and sends, then reads the request back from the damages repository. The other test
 * sends nothing and expects the server's refusal in a dialog, with the screen left open. The
 * geocoder is the app's own instance, reached by reflection into the location repository's
 * geocoder field, and its answer is cleared after each test.
 */
package ru.altavan.app.ui.main.reportProblem

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.location.Address
import android.location.Geocoder
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import ru.altavan.app.data.repository.LocationRepositoryImpl
import ru.altavan.app.data.repository.LocationRepositoryProvider
import ru.altavan.app.data.repository.VehicleDamagesRepositoryProvider
import ru.altavan.app.ui.main.find
import ru.altavan.app.ui.main.idleUntil
import ru.altavan.app.ui.main.logIn
import ru.altavan.app.ui.main.qr.qrImage
import ru.altavan.app.ui.main.row
import ru.altavan.app.ui.main.standAt
import standin.backend.StandInBackend
import standin.camera.QrCameraStandIn
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class ReportProblemActivityTest {
    private val backend = StandInBackend()

    @Before
    fun setUp() {
        backend.start(8090)
        logIn(backend)
    }

    @After
    fun tearDown() {
        // The geocoder belongs to the provider's shared repository instance and outlives the test,
        // so its answer is cleared to keep it out of the next test.
        geocoder.setFromLocation(emptyList())
        backend.shutdown()
    }

    /** The phone's geocoder, as the app's location repository holds it. */
    private val geocoder get() = shadowOf(LocationRepositoryImpl::class.java.getDeclaredField("geocoder")
        .apply { isAccessible = true }.get(LocationRepositoryProvider.instance) as Geocoder)

    /** The scanner screen, started as [request] asks, reads [qr] and hands back its result. */
    private fun scanned(caller: Activity, request: Intent, qr: String): Intent {
        // The scanner needs the camera permission before it starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        val controller = Robolectric.buildActivity(OpenByQrCodeProblemActivity::class.java, request)
        // The calling activity is set before setup, so the scanner sees it was started for a
        // result.
        shadowOf(controller.get()).setCallingActivity(caller.componentName)
        val scanner = controller.setup().get()
        QrCameraStandIn.show(scanner.find(R.id.scannerView), qrImage(qr))
        // The scanner must finish right after reading one usable code.
        assertTrue(scanner.isFinishing)
        // This result is what the caller receives through receiveResult.
        return shadowOf(scanner).resultIntent
    }

    /**
     * Each test starts once the problem list holds three categories.
     */
    private fun start(number: String?) = Robolectric.buildActivity(ReportProblemActivity::class.java,
        Intent().putExtra(EXTRA_TRANSPORT_NUMBER, number)).setup().get().also { a ->
        assertTrue(idleUntil { a.find<RecyclerView>(R.id.rvProblems).adapter!!.itemCount == 3 })
    }

    @Test
    fun aReasonAndAPhotoAreSentAsARequest() {
        standAt(56.4846, 84.9476)
        // The geocoder answers with one full address line, and the screen is expected to show only
        // the part before the comma.
        geocoder.setFromLocation(listOf(Address(Locale.getDefault()).apply { setAddressLine(0, "проспект Ленина, Томск") }))
        val activity = start(null)
        assertTrue(idleUntil { activity.find<TextView>(R.id.tvAddress).text.toString() == "проспект Ленина" })
        activity.find<View>(R.id.btnScanNumber).performClick()
        // The scan button starts the scanner for a result under REQUEST_NUMBER.
        val scan = shadowOf(activity).nextStartedActivityForResult
        assertEquals(REQUEST_NUMBER, scan.requestCode)
        // The scanner's actual result is delivered to the report screen as if the started activity
        // had returned it.
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, scanned(activity, scan.intent, "https://altavan.localhost/rent?id=10000001"))
        assertEquals("10000001", activity.find<EditText>(R.id.etTransportNumber).text.toString())

        val problems = activity.find<RecyclerView>(R.id.rvProblems)
        // Tapping the first category's title opens its sub-reasons, and ticking the first of them
        // must make the category count show 1.
        problems.row(0).find<View>(R.id.title_layout).performClick()
        problems.row(0).find<RecyclerView>(R.id.sub_category).row(0).find<View>(R.id.checkbox_layout).performClick()
        assertEquals("1", problems.row(0).find<TextView>(R.id.indicator_count).text.toString())

        activity.find<RecyclerView>(R.id.rvPhotos).row(0).find<View>(R.id.image_button_pick_photo).performClick()
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, pick.intent.action)
        // The picked photo is the app's launcher icon, addressed as a resource URI.
        val picked = Uri.parse("android.resource://${activity.packageName}/${R.mipmap.ic_launcher}")
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(picked))
        // Row 0 of the photo list was the pick button, and after one photo the list has two rows.
        assertEquals(2, activity.find<RecyclerView>(R.id.rvPhotos).adapter!!.itemCount)

        activity.find<View>(R.id.btnSend).performClick()
        assertTrue(idleUntil { activity.isFinishing })
        // single() fails unless the backend recorded exactly one request.
        val request = VehicleDamagesRepositoryProvider.INSTANCE.getUserHandling().blockingGet().single()
        assertEquals("10000001", request.transportIdentifier)
        // The request carries the text of the ticked sub-reason.
        assertEquals(listOf("Не открывается замок"), request.reasonDescriptions)
        assertEquals(1, request.photos!!.size)
        // The latitude must match the position set by standAt to within a millionth of a degree.
        assertEquals(56.4846, request.location!!.latitude, 1e-6)
    }

    @Test
    fun withNoReasonAndNoCommentTheServerRefusalIsShown() {
        val activity = start(null)
        activity.find<View>(R.id.btnSend).performClick()
        // All shown dialogs are searched for the server's message. The screen must then stay open
        // with the send button enabled again.
        assertTrue(idleUntil { ShadowDialog.getShownDialogs().any { it.findViewById<TextView>(android.R.id.message)?.text?.startsWith("Опишите проблему") == true } })
        assertFalse(activity.isFinishing)
        assertTrue(activity.find<View>(R.id.btnSend).isEnabled)
    }
}
