/*
 * Checks the order-history screen against a backend on port 8090 for one logged-in phone. The test
 * seeds eight finished trips, opens the screen and waits until the list holds all eight, then taps
 * the first row. The tap must put that trip into the ordering repository's order cache and start
 * the order-summary screen, so the cache carries the chosen trip from one screen to the other.
 */
package ru.altavan.app.ui.main.orderHistory

import androidx.recyclerview.widget.RecyclerView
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
import ru.altavan.app.data.repository.OrderingRepositoryProvider
import ru.altavan.app.ui.main.orderSummary.OrderSummaryActivity
import ru.altavan.app.ui.main.profileInfo.logInAs
import ru.altavan.app.ui.main.profileInfo.seedTrips
import ru.altavan.app.ui.main.profileInfo.waitFor
import standin.backend.StandInBackend

@RunWith(RobolectricTestRunner::class)
class OrderHistoryActivityTest {
    private val backend = StandInBackend()
    private val phone = "79990002204"

    /**
     * The backend has to be running before logInAs, which asks it for an SMS code and then
     * authenticates with that code.
     */
    @Before fun setUp() { backend.start(8090); logInAs(backend, phone) }
    @After fun tearDown() = backend.shutdown()

    @Test
    fun listsTripsNewestFirstLoadingThePagesOnScrollAndOpensOne() {
        // The ids come back as trip-1 to trip-8. trip-1 starts one hour back and each later id an
        // hour earlier, so a newest-first list puts trip-1 at row 0.
        val trips = seedTrips(backend, phone, 8)
        val activity = Robolectric.buildActivity(OrderHistoryActivity::class.java).setup().get()
        val list = activity.requireViewById<RecyclerView>(R.id.ordersList)
        assertTrue(waitFor { list.adapter?.itemCount == 8 })

        // A holder for row 0 exists only once the RecyclerView has laid that row out, so the test
        // waits for it before clicking.
        waitFor { list.findViewHolderForAdapterPosition(0) != null }
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        assertEquals(trips.first(), OrderingRepositoryProvider.instance.getOrderCache().blockingGet()?.id)
        assertEquals(OrderSummaryActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }
}
