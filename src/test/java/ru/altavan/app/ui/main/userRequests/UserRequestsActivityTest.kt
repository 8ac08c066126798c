/*
 * Checks the user requests list and the request screen against a backend on port 8090 with a
 * logged-in account. Requests are created through the app's own repository, so the list and the
 * request screen read them back from the backend. Then the appeal is opened from a list row with
 * the intent the list started, a reply is posted and the request is closed, each change confirmed
 * by polling the repository. Two smaller tests cover the expand control for a long comment and the
 * empty state.
 */
package ru.altavan.app.ui.main.userRequests

import android.view.View
import android.widget.EditText
import android.widget.TextView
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
import ru.altavan.app.data.api.model.UserProblemsReport
import ru.altavan.app.data.repository.VehicleDamagesRepositoryProvider
import ru.altavan.app.ui.main.find
import ru.altavan.app.ui.main.idleUntil
import ru.altavan.app.ui.main.logIn
import ru.altavan.app.ui.main.row
import ru.altavan.app.ui.main.userRequests.userAppeal.UserAppealActivity
import standin.backend.StandInBackend

@RunWith(RobolectricTestRunner::class)
class UserRequestsActivityTest {
    /**
     * Built with the test instance and started in setUp; JUnit makes a fresh instance for each
     * test, so each test gets its own backend.
     */
    private val backend = StandInBackend()
    /**
     * The same repository singleton the screens use, so requests sent here belong to the account
     * logged in during setUp.
     */
    private val repository = VehicleDamagesRepositoryProvider.INSTANCE

    @Before
    fun setUp() {
        // Must run before logIn, which needs the backend to answer.
        backend.start(8090)
        logIn(backend)
    }

    @After
    fun tearDown() = backend.shutdown()

    @Test
    fun aRequestIsListedOpenedCommentedAndClosed() {
        // More requests than one page of the server's paging; the list asks for no page and shows them all.
        repeat(21) { repository.sendUserProblemsReport(UserProblemsReport(transportNumber = "10000001", comment = "Скрипят тормоза")).blockingAwait() }
        val list = Robolectric.buildActivity(UserRequestsActivity::class.java).setup().get()
        val rows = list.find<RecyclerView>(R.id.rvHandling)
        // Waiting for exactly 21 items shows that the list received every request, past the
        // server's page size described above.
        assertTrue(idleUntil { rows.adapter!!.itemCount == 21 })
        rows.row(0).performClick()
        // The row click only starts an intent; Robolectric records it, and it is used below to
        // build the appeal screen by hand.
        val open = shadowOf(list).nextStartedActivity
        assertEquals(UserAppealActivity::class.java.name, open.component!!.className)

        val appeal = Robolectric.buildActivity(UserAppealActivity::class.java, open).setup().get()
        // The appeal's id travels in the intent under EXTRA_KEY_APPEAL; a missing extra would give
        // 0, and the later lookups would then query that id.
        val id = open.getLongExtra(EXTRA_KEY_APPEAL, 0)
        // The request number is filled in once the appeal has loaded, so this waits for the load
        // before the visibility checks.
        assertTrue(idleUntil { appeal.find<TextView>(R.id.tvNumberRequest).text.isNotEmpty() })
        assertEquals(View.GONE, appeal.find<View>(R.id.voiceMessageLayout).visibility) // no audio comment
        assertEquals(View.GONE, appeal.find<View>(R.id.tvCollapse).visibility) // a one-line comment has nothing to expand
        assertEquals(View.GONE, appeal.find<View>(R.id.viewShadow).visibility)
        appeal.find<EditText>(R.id.etMessage).setText("Всё ещё скрипят")
        appeal.find<View>(R.id.ivSend).performClick()
        // Success is judged by the backend: the request must show exactly one post after the
        // message is sent.
        assertTrue(idleUntil { repository.getUserHandlingById(id).blockingGet().posts?.size == 1 })

        appeal.find<View>(R.id.tvProblemResolved).performClick()
        // "Closed" is the state string the backend reports after the problem-resolved button is
        // pressed.
        assertTrue(idleUntil { repository.getUserHandlingById(id).blockingGet().state == "Closed" })
    }

    @Test
    fun aLongCommentCanBeExpanded() {
        // Six lines joined by newlines make the comment long enough for the screen to offer
        // expanding it, unlike the single line of the first test.
        repository.sendUserProblemsReport(UserProblemsReport(transportNumber = "10000001", comment = (1..6).joinToString("\n") { "Строка $it" })).blockingAwait()
        val list = Robolectric.buildActivity(UserRequestsActivity::class.java).setup().get()
        val rows = list.find<RecyclerView>(R.id.rvHandling)
        assertTrue(idleUntil { rows.adapter!!.itemCount == 1 })
        rows.row(0).performClick()
        val appeal = Robolectric.buildActivity(UserAppealActivity::class.java, shadowOf(list).nextStartedActivity).setup().get()
        // The collapse control and the shadow view appear only after the appeal has loaded and
        // measured the comment, so this polls instead of checking at once.
        assertTrue(idleUntil { appeal.find<View>(R.id.tvCollapse).visibility == View.VISIBLE })
        assertEquals(View.VISIBLE, appeal.find<View>(R.id.viewShadow).visibility)
    }

    @Test
    fun withNoRequestsTheEmptyTextShows() {
        val list = Robolectric.buildActivity(UserRequestsActivity::class.java).setup().get()
        // With no requests on the backend, the empty container is shown and the list itself is
        // hidden.
        assertTrue(idleUntil { list.find<View>(R.id.handlingEmptyContainer).visibility == View.VISIBLE })
        assertEquals(View.GONE, list.find<View>(R.id.rvHandling).visibility)
    }
}
