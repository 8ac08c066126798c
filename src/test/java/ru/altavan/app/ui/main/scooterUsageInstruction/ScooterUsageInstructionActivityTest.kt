/*
 * Walks the scooter usage instruction screen through its videos with the next button. The first
 * step plays start_three, the second plays preparation, and four more presses reach post_finaly. A
 * press on that last step closes the screen.
 */
package ru.altavan.app.ui.main.scooterUsageInstruction

import android.widget.VideoView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.altavan.app.R
import ru.altavan.app.ui.main.find

@RunWith(RobolectricTestRunner::class)
class ScooterUsageInstructionActivityTest {

    @Test
    fun nextPlaysEachStepsVideoAndTheLastStepCloses() {
        val activity = Robolectric.buildActivity(ScooterUsageInstructionActivity::class.java).setup().get()
        val video = shadowOf(activity.find<VideoView>(R.id.videoInstructionView))
        // Robolectric's VideoView shadow keeps the URI as text, and a raw resource URI ends in the
        // resource id, so matching "/" plus the id identifies the video.
        assertTrue(video.videoURIString.endsWith("/" + R.raw.start_three))
        activity.find<android.view.View>(R.id.nextButton).performClick()
        assertTrue(video.videoURIString.endsWith("/" + R.raw.preparation))
        // Four more presses move from the second step to the last of six steps.
        repeat(4) { activity.find<android.view.View>(R.id.nextButton).performClick() }
        assertTrue(video.videoURIString.endsWith("/" + R.raw.post_finaly))
        // Checked before the final press, so the screen closes only on the press made on the last
        // step.
        assertFalse(activity.isFinishing)
        activity.find<android.view.View>(R.id.nextButton).performClick()
        assertEquals(true, activity.isFinishing)
    }
}
