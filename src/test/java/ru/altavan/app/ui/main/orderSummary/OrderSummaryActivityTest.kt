/*
 * Drives the trip-summary screen through rides made against the backend. Each test starts a ride
 * and ends it through the ordering repository. It then puts the resulting order into the order
 * cache and only after that builds the screen. The first test checks the total, a map with two
 * markers and one route line, and closing. The second checks that an insured ride's PDF is written
 * to the cache folder and offered through a chooser as a link under the app's provider authority.
 */
package ru.altavan.app.ui.main.orderSummary

import android.content.Intent
import java.io.File
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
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
import ru.altavan.app.R
import ru.altavan.app.data.api.model.MapCoordinates
import ru.altavan.app.data.repository.OrderingRepositoryProvider
import ru.altavan.app.ui.main.clearFileProviderRoots
import ru.altavan.app.ui.main.idleUntil
import ru.altavan.app.ui.main.logIn
import ru.altavan.app.ui.main.startBackend
import ru.altavan.app.ui.main.startBikeRide
import standin.backend.StandInBackend

@RunWith(RobolectricTestRunner::class)
class OrderSummaryActivityTest {
    private lateinit var backend: StandInBackend

    @Before
    fun setUp() {
        clearFileProviderRoots()
        backend = startBackend()
        logIn(backend)
    }

    @After
    fun tearDown() = backend.shutdown()

    @Test
    fun summaryOfAFinishedRideThenClose() {
        val bike = "10000001"
        startBikeRide(bike, MapCoordinates(56.485, 84.948))
        backend.advanceTime(150) // 2.5 min: 20 activation + 3 periods of 4
        OrderingRepositoryProvider.instance.confirmEndOrder(bike, 56.4846, 84.9476, emptyList()).blockingAwait()
        val order = OrderingRepositoryProvider.instance.getOrders().blockingGet().entries.first()
        // 32 is the tally in the comment above, 20 + 3 × 4, compared with zero tolerance.
        assertEquals(32.0, order.summaryWithdrawn.value, 0.0)
        // The screen is built only after the cache is set, the same hand-off the history screen
        // makes when a row is tapped.
        OrderingRepositoryProvider.instance.setOrderCache(order)

        val screen = Robolectric.buildActivity(OrderSummaryActivity::class.java).setup().get()
        val total = screen.findViewById<TextView>(R.id.totalCostTextView)!!
        // The total can show empty or "0" before the order's figures arrive, so the test waits for
        // a real value before reading it.
        assertTrue(idleUntil { total.text.isNotEmpty() && total.text.toString() != "0" })
        assertTrue(total.text.toString().startsWith("32"))
        // Two markers and one polyline are expected on the summary map.
        assertTrue(screen.map.markers.size == 2 && screen.map.polylines.size == 1)

        screen.findViewById<Button>(R.id.closeButton)!!.performClick() // one trip: no rating asked yet
        assertTrue(idleUntil { screen.isFinishing })
    }

    @Test
    fun theInsurancePdfOfAnInsuredRideOpensInAViewer() {
        val bike = "10000002"
        startBikeRide(bike, MapCoordinates(56.483, 84.945), withInsurance = true)
        OrderingRepositoryProvider.instance.confirmEndOrder(bike, 56.4846, 84.9476, emptyList()).blockingAwait()
        val order = OrderingRepositoryProvider.instance.getOrders().blockingGet().entries.first()
        OrderingRepositoryProvider.instance.setOrderCache(order)
        val app = RuntimeEnvironment.getApplication()
        // The phone has a PDF viewer, so the chooser resolves.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent.createChooser(Intent(Intent.ACTION_VIEW), ""),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "viewer"; name = "viewer.Pdf" } })

        // The screen is built only after the package manager can resolve the chooser, so the PDF
        // button's intent has a target.
        val screen = Robolectric.buildActivity(OrderSummaryActivity::class.java).setup().get()
        val pdfButton = screen.findViewById<ImageView>(R.id.insurance_pdf_button)!!
        assertTrue(idleUntil { pdfButton.visibility == View.VISIBLE })
        pdfButton.performClick()
        var chooser: Intent? = null
        // The chooser may start only after the PDF has been fetched and written, so the next
        // started activity is polled until it appears.
        assertTrue(idleUntil { chooser = shadowOf(screen).nextStartedActivity; chooser != null })
        // The chooser wraps the actual view intent under EXTRA_INTENT.
        val view = chooser!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("application/pdf", view.type)
        // The link goes through the app's FileProvider authority rather than a raw file path.
        assertEquals("ru.altavan.app.provider", view.data!!.authority)
        // The file named by the link's last segment in the cache folder must begin with the PDF
        // signature bytes.
        assertEquals("%PDF", File(app.cacheDir, view.data!!.lastPathSegment!!).readText().take(4))
    }
}
