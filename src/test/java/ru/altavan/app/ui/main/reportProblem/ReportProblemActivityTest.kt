package ru.altavan.app.ui.main.reportProblem

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import ru.altavan.app.R
import ru.altavan.app.data.repository.VehicleDamagesRepositoryProvider
import ru.altavan.app.ui.main.find
import ru.altavan.app.ui.main.idleUntil
import ru.altavan.app.ui.main.logIn
import ru.altavan.app.ui.main.row
import standin.backend.StandInBackend

@RunWith(RobolectricTestRunner::class)
class ReportProblemActivityTest {
    private val backend = StandInBackend()

    @Before
    fun setUp() {
        backend.start(8090)
        logIn(backend)
    }

    @After
    fun tearDown() = backend.shutdown()

    private fun start(number: String?) = Robolectric.buildActivity(ReportProblemActivity::class.java,
        Intent().putExtra(EXTRA_TRANSPORT_NUMBER, number)).setup().get().also { a ->
        assertTrue(idleUntil { a.find<RecyclerView>(R.id.rvProblems).adapter!!.itemCount == 3 })
    }

    @Test
    fun aReasonAndAPhotoAreSentAsARequest() {
        val activity = start("10000001")
        val problems = activity.find<RecyclerView>(R.id.rvProblems)
        problems.row(0).find<View>(R.id.title_layout).performClick()
        problems.row(0).find<RecyclerView>(R.id.sub_category).row(0).find<View>(R.id.checkbox_layout).performClick()
        assertEquals("1", problems.row(0).find<TextView>(R.id.indicator_count).text.toString())

        activity.find<RecyclerView>(R.id.rvPhotos).row(0).find<View>(R.id.image_button_pick_photo).performClick()
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, pick.intent.action)
        val picked = Uri.parse("android.resource://${activity.packageName}/${R.mipmap.ic_launcher}")
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(picked))
        assertEquals(2, activity.find<RecyclerView>(R.id.rvPhotos).adapter!!.itemCount)

        activity.find<View>(R.id.btnSend).performClick()
        assertTrue(idleUntil { activity.isFinishing })
        val request = VehicleDamagesRepositoryProvider.INSTANCE.getUserHandling().blockingGet().single()
        assertEquals("10000001", request.transportIdentifier)
        assertEquals(listOf("Не открывается замок"), request.reasonDescriptions)
        assertEquals(1, request.photos!!.size)
    }

    @Test
    fun withNoReasonAndNoCommentTheServerRefusalIsShown() {
        val activity = start(null)
        activity.find<View>(R.id.btnSend).performClick()
        assertTrue(idleUntil { ShadowDialog.getShownDialogs().any { it.findViewById<TextView>(android.R.id.message)?.text?.startsWith("Опишите проблему") == true } })
        assertFalse(activity.isFinishing)
        assertTrue(activity.find<View>(R.id.btnSend).isEnabled)
    }
}
