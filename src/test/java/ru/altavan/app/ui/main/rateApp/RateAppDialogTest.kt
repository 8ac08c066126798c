/*
 * Tests the app-rating dialog shown in a bare host activity that implements its listener, with a
 * logged-in backend. rate opens the dialog, sets a star count as a touch would and presses the
 * main button. Two stars lead to a comment field whose text is then sent. The host must then hear
 * onAppRated(true), the rated flag must be stored, and the backend must hold an "app" and a "ride"
 * review of two stars. Five stars must open the app's store page.
 */
package ru.altavan.app.ui.main.rateApp

import android.widget.Button
import android.widget.RatingBar
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.textfield.TextInputLayout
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
import ru.altavan.app.data.storage.StorageRepositoryImpl
import ru.altavan.app.ui.main.idleUntil
import ru.altavan.app.ui.main.logIn
import ru.altavan.app.ui.main.startBackend
import standin.backend.StandInBackend

/** A host the dialog accepts, as the map and the trip summary are. */
class RatingHost : AppCompatActivity(), RateAppDialog.RateAppListener {
    /**
     * Stays null until the dialog calls back.
     */
    var rated: Boolean? = null
    override fun onAppRated(done: Boolean) { rated = done }
}

@RunWith(RobolectricTestRunner::class)
class RateAppDialogTest {
    private lateinit var backend: StandInBackend

    @Before
    fun setUp() {
        backend = startBackend()
        logIn(backend)
    }

    @After
    fun tearDown() = backend.shutdown()

    private fun rate(stars: Int): Pair<RatingHost, RateAppDialog> {
        val host = Robolectric.buildActivity(RatingHost::class.java).setup().get()
        host.setTheme(R.style.AppTheme)
        val dialog = RateAppDialog()
        dialog.show(host.supportFragmentManager, "rate")
        // The dialog's view exists only after the fragment transaction has run on the main looper.
        idleUntil { dialog.view != null }
        val bar = dialog.requireView().findViewById<RatingBar>(R.id.ratingBar)!!
        // The listener is called directly with fromUser set to true, as a touch on the bar would
        // call it.
        bar.onRatingBarChangeListener!!.onRatingChanged(bar, stars.toFloat(), true)
        dialog.requireView().findViewById<Button>(R.id.buttonPay)!!.performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        return host to dialog
    }

    @Test
    fun fewStarsAskForACommentAndSendIt() {
        val (host, dialog) = rate(2)
        val comment = dialog.requireView().findViewById<TextInputLayout>(R.id.commentEditText)!!
        assertTrue(idleUntil { comment.isShown }) // once the stars have reached the server
        comment.editText!!.setText("Тормоза скрипят")
        dialog.requireView().findViewById<Button>(R.id.buttonPay)!!.performClick()
        assertTrue(idleUntil { host.rated == true })
        assertTrue(StorageRepositoryImpl.getIsAppRated())
        val sent = backend.world.reviews.map { it.get("about").asString to it.get("stars").asInt }
        // The reviews are compared as sets, so the order in which they arrived does not matter.
        assertEquals(setOf("app" to 2, "ride" to 2), sent.toSet())
    }

    @Test
    fun manyStarsOpenTheStore() {
        val (host, _) = rate(5)
        // The store opens once the review has reached the server.
        var next: android.content.Intent? = null
        assertTrue(idleUntil { next = shadowOf(host).nextStartedActivity; next != null })
        // Only the tail of the link is matched, so both a market link and a web store link pass.
        assertTrue(next!!.data.toString().endsWith("details?id=ru.altavan.app"))
    }
}
