// Stand-in for Fotoapparat 2.x (io.fotoapparat), not served by any registry here: the members this
// project calls. There is no camera behind it: a stand-in camera device takes plain placeholder
// pictures.
package io.fotoapparat.view

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.widget.FrameLayout

/** A view that shows the camera preview; here there is no camera feed to show. */
interface CameraRenderer

/** The preview area for layouts: a plain dark frame, as the stand-in camera has no feed. */
class CameraView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs), CameraRenderer {
    init {
        setBackgroundColor(Color.BLACK)
    }
}
