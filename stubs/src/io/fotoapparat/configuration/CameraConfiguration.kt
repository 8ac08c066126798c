// Stand-in for Fotoapparat 2.x (io.fotoapparat), not served by any registry here: the members this
// project calls. There is no camera behind it: a stand-in camera device takes plain placeholder
// pictures.
package io.fotoapparat.configuration

import io.fotoapparat.selector.FlashSelector
import io.fotoapparat.selector.QualitySelector
import io.fotoapparat.selector.SensorSensitivitySelector
import io.fotoapparat.selector.manualJpegQuality
import io.fotoapparat.selector.off

/** How the camera is to be set up; each part picks from what the camera supports. */
data class CameraConfiguration(
    val flashMode: FlashSelector = off(),
    val jpegQuality: QualitySelector = manualJpegQuality(90),
    /** null leaves the ISO to the camera. */
    val sensorSensitivity: SensorSensitivitySelector? = null
)
