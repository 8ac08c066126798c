/*
 * Opens the insurance policy list for one insured trip seeded in the backend. Tapping the policy
 * must write its PDF into the cache directory and then show a toast, since no viewer can open the
 * file.
 */
package ru.altavan.app.ui.main.insurance

import android.content.Intent
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast
import ru.altavan.app.R
import ru.altavan.app.ui.main.profileInfo.installFileProvider
import ru.altavan.app.ui.main.profileInfo.logInAs
import ru.altavan.app.ui.main.profileInfo.seedTrips
import ru.altavan.app.ui.main.profileInfo.waitFor
import standin.backend.StandInBackend

@RunWith(RobolectricTestRunner::class)
class InsuranceCaseActivityTest {
    private val backend = StandInBackend()
    private val phone = "79990002205"

    @Before fun setUp() { backend.start(8090); logInAs(backend, phone) }
    @After fun tearDown() = backend.shutdown()

    @Test
    fun listsThePoliciesAndFetchesThePolicyPdf() {
        installFileProvider()
        val orderId = seedTrips(backend, phone, 1, insured = true).single()
        // InsuranceInfo takes three parallel lists; the policy name and the order id both refer to
        // the single trip seeded above.
        val info = InsuranceInfo(listOf("12345678"), listOf("NVG-INS-$orderId"), listOf(orderId))
        val app = RuntimeEnvironment.getApplication()
        val activity = Robolectric.buildActivity(InsuranceCaseActivity::class.java,
            Intent(app, InsuranceCaseActivity::class.java).putExtra("extra_insurance_policy", info)).setup().get()
        val list = activity.requireViewById<RecyclerView>(R.id.insurance_policy_recycler_view)
        assertTrue(waitFor { list.findViewHolderForAdapterPosition(0) != null })

        // The list fills asynchronously, so the first row is tapped only after waitFor has seen
        // its view holder.
        list.findViewHolderForAdapterPosition(0)!!.itemView.requireViewById<android.view.View>(R.id.txt_insurance_policy).performClick()
        // no PDF viewer is installed here, so the app says so after writing the policy
        assertTrue(waitFor { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.insurance_no_pdf_reader) })
        // The saved file is named after the order id and must begin with the %PDF signature, so it
        // holds PDF bytes rather than some other body.
        assertEquals("%PDF", File(activity.cacheDir, "insurance-pdf-$orderId.pdf").readText().take(4))
    }
}
