/*
 * Opens the help dialog from DialogUtil over an FAQ screen and checks where its rows lead.
 * openedBy clicks one row of the latest dialog and returns the class name of the activity the host
 * then started. The last argument of showHelpDialog decides whether the report and requests rows
 * are shown.
 */
package ru.altavan.app.utils

import android.view.View
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import ru.altavan.app.R
import ru.altavan.app.ui.main.find
import ru.altavan.app.ui.main.faq.FaqActivity
import ru.altavan.app.ui.main.reportProblem.ReportProblemActivity
import ru.altavan.app.ui.main.scooterUsageInstruction.ScooterUsageInstructionActivity
import ru.altavan.app.ui.main.userRequests.UserRequestsActivity

@RunWith(RobolectricTestRunner::class)
class DialogUtilTest {

    /**
     * Built with each test instance, so each test gets a fresh FAQ screen as the dialog's host.
     */
    private val host = Robolectric.buildActivity(FaqActivity::class.java).setup().get()

    /**
     * nextStartedActivity removes the intent it returns, so each call sees only the activity its
     * own click started, and null if none was started.
     */
    private fun openedBy(row: Int): String? {
        ShadowDialog.getLatestDialog().find<View>(row).performClick()
        return shadowOf(host).nextStartedActivity?.component?.className
    }

    @Test
    fun helpMenuRowsOpenTheirScreensAndFaqLoadsItsPage() {
        // Opened once; the four rows below are all clicked on this same dialog.
        DialogUtil.showHelpDialog(host, null, "", true)
        assertEquals(ReportProblemActivity::class.java.name, openedBy(R.id.reportProblem))
        assertEquals(UserRequestsActivity::class.java.name, openedBy(R.id.handling))
        assertEquals(ScooterUsageInstructionActivity::class.java.name, openedBy(R.id.instruction))
        assertEquals(FaqActivity::class.java.name, openedBy(R.id.otherProblem))
        // The host is itself the FAQ screen, so its WebView must have loaded the faq_url string
        // resource.
        assertEquals(host.getString(R.string.faq_url), shadowOf(host.find<WebView>(R.id.faqWebView)).lastLoadedUrl)
    }

    @Test
    fun withoutAuthReportAndRequestsAreHidden() {
        // With the last argument false, the report and requests rows are hidden while the
        // instruction row stays visible.
        DialogUtil.showHelpDialog(host, null, "", false)
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals(View.GONE, dialog.find<View>(R.id.reportProblem).visibility)
        assertEquals(View.GONE, dialog.find<View>(R.id.handling).visibility)
        assertEquals(View.VISIBLE, dialog.find<View>(R.id.instruction).visibility)
    }
}
