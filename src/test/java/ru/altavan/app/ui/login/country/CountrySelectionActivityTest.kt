/*
 * Opens CountrySelectionActivity and waits for its country list. It then filters the list through
 * the presenter's search, taps the one match and checks the country returned in the result intent.
 */
package ru.altavan.app.ui.login.country

import android.app.Activity
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.altavan.app.R
import ru.altavan.app.data.api.model.Country
import ru.altavan.app.ui.idleUntil

@RunWith(RobolectricTestRunner::class)
class CountrySelectionActivityTest {

    @Test
    fun searchedCountryIsReturned() {
        val screen = Robolectric.buildActivity(CountrySelectionActivity::class.java).setup().get()
        val list = screen.findViewById<RecyclerView>(R.id.recyclerView)!!
        // The list fills asynchronously; this waits until it holds more than 200 entries.
        assertTrue(idleUntil { (list.adapter?.itemCount ?: 0) > 200 })
        screen.presenter.onSearch("russ")
        assertEquals(1, list.adapter!!.itemCount)
        // Robolectric lays nothing out here by itself; without measure and layout, no view holder
        // exists at position 0 to click.
        list.measure(0, 0); list.layout(0, 0, 1080, 1920)
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        assertTrue(screen.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        val country = shadowOf(screen).resultIntent.getSerializableExtra("country") as Country
        // russ matches exactly one country, with phone code 7.
        assertEquals(7, country.phoneCode)
    }
}
