/*
 * Tests the news feed and the important-news dialog under Robolectric against a local backend on
 * port 8090, logging in before each test. The feed test caches the profile first and shifts the
 * default time zone so that the publication time shows as late afternoon. tearDown resets the zone
 * and stops the backend.
 */
package ru.altavan.app.ui.main.news

import android.content.Intent
import android.widget.Button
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
import ru.altavan.app.data.api.model.ImportantNews
import ru.altavan.app.data.api.model.ShowMethod
import ru.altavan.app.data.repository.ProfileRepositoryProvider
import ru.altavan.app.ui.main.faq.FaqActivity
import ru.altavan.app.ui.main.find
import ru.altavan.app.ui.main.idleUntil
import ru.altavan.app.ui.main.importantNews.DialogFragmentImportantNews
import ru.altavan.app.ui.main.logIn
import ru.altavan.app.ui.main.reportProblem.ReportProblemActivity
import ru.altavan.app.ui.main.row
import standin.backend.StandInBackend
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.util.Date
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class NewsActivityTest {
    private val backend = StandInBackend()

    @Before
    fun setUp() {
        backend.start(8090)
        logIn(backend)
    }

    @After
    fun tearDown() {
        // Passing null restores the JVM's own default zone for later tests.
        TimeZone.setDefault(null)
        backend.shutdown()
    }

    @Test
    fun theFeedListsTheRssNewsAndOpensTheirLinks() {
        // The map stores the profile (with its rssUrl) on start.
        ProfileRepositoryProvider.getInstance().getProfile().blockingGet()
        // The news came out at this time of day: in a zone where that is about 18 o'clock, an afternoon time.
        val hour = ZonedDateTime.now(ZoneOffset.UTC).hour
        // Picks the offset (18 − hour + 36) % 24 − 12, which lies between −12 and +11 and turns
        // the current UTC hour into 18. At 03 UTC it gives 51 % 24 − 12 = −9, and 03 − 9 is 18 of
        // the day before.
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours((18 - hour + 36) % 24 - 12)))
        val activity = Robolectric.buildActivity(NewsActivity::class.java).setup().get()
        val list = activity.find<RecyclerView>(R.id.newsList)
        // The backend's feed holds two items.
        assertTrue(idleUntil { list.adapter!!.itemCount == 2 })
        val time = list.row(0).find<TextView>(R.id.newsPubDateTextView).text.toString()
        // The text must end with a time of 17 or 18 o'clock. On failure the message shows the
        // actual text.
        assertTrue(time, time.contains(Regex(", 1[78]:\\d\\d$")))
        list.row(0).performClick()
        val open = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, open.action)
        // The row's link opens as a view intent whose data contains a news path.
        assertTrue(open.dataString!!.contains("/news/"))
    }

    @Test
    fun rescueNewsOpensTheProblemReport() {
        val host = Robolectric.buildActivity(FaqActivity::class.java).setup().get()
        // A Once item with the action rescue. The host only has to supply a fragment manager.
        val news = ImportantNews(7, Date(), Date(), true, ShowMethod.Once, content = "<p>Помощь</p>", action = "rescue")
        val dialog = DialogFragmentImportantNews.newInstance(news)
        dialog.show(host.supportFragmentManager, "news")
        idleUntil { dialog.view != null }
        dialog.requireView().find<Button>(R.id.moreButton).performClick()
        val open = shadowOf(host).nextStartedActivity
        assertEquals(ReportProblemActivity::class.java.name, open.component!!.className)
        // The problem report is told that it was opened from rescue news.
        assertTrue(open.getBooleanExtra("rescue_news", false))
    }
}
