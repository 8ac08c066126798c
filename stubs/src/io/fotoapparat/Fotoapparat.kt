// Stand-in for Fotoapparat 2.x (io.fotoapparat), not served by any registry here: the members this
// project calls. There is no camera behind it: a stand-in camera device takes plain placeholder
// pictures.
package io.fotoapparat

import android.content.Context
import android.util.Log
import android.view.View
import io.fotoapparat.configuration.CameraConfiguration
import io.fotoapparat.parameter.Flash
import io.fotoapparat.parameter.LensPosition
import io.fotoapparat.result.PhotoResult
import io.fotoapparat.selector.LensPositionSelector
import io.fotoapparat.selector.back
import io.fotoapparat.view.CameraRenderer

/**
 * Runs a camera: [start] opens the camera picked by the lens selector with the settings picked
 * by [cameraConfiguration], [takePicture] takes a picture. The camera device is a stand-in with a
 * back and a front lens, flash off/torch, JPEG quality 0..100 and ISO 100..800; its pictures are
 * plain placeholder images.
 */
class Fotoapparat(
    private val context: Context,
    private val view: CameraRenderer,
    private val focusView: View? = null,
    lensPosition: LensPositionSelector = back(),
    cameraConfiguration: CameraConfiguration = CameraConfiguration()
) {
    /** The settings the stand-in camera ended up with. */
    private class Settings(val lens: LensPosition, val flash: Flash, val jpegQuality: Int?, val iso: Int?)

    private var lensSelector: LensPositionSelector = lensPosition
    private var configuration: CameraConfiguration = cameraConfiguration
    private var started = false
    private var settings: Settings? = null

    /** Opens the camera. */
    fun start() {
        settings = resolve()
        started = true
    }

    /** Closes the camera. */
    fun stop() {
        started = false
    }

    /** Applies [newConfiguration]; takes effect at once when the camera is open. */
    fun updateConfiguration(newConfiguration: CameraConfiguration) {
        configuration = newConfiguration
        if (started) settings = resolve()
    }

    /** Changes to the camera picked by [lensPosition], set up by [cameraConfiguration]. */
    fun switchTo(lensPosition: LensPositionSelector, cameraConfiguration: CameraConfiguration) {
        lensSelector = lensPosition
        configuration = cameraConfiguration
        if (started) settings = resolve()
    }

    /** Takes a picture with the open camera. */
    fun takePicture(): PhotoResult =
        PhotoResult(PhotoResult.pictureExecutor, settings?.jpegQuality, started)

    private fun resolve(): Settings {
        val lens = lensSelector(AVAILABLE_LENSES)
            ?: throw IllegalStateException("No camera matches the lens position selector")
        val flash = configuration.flashMode(FLASH_MODES) ?: Flash.Off
        val quality = configuration.jpegQuality(JPEG_QUALITY_RANGE)
        val iso = configuration.sensorSensitivity?.invoke(SENSOR_SENSITIVITIES)
        Log.d(TAG, "Camera $lens: flash $flash, JPEG quality $quality, ISO $iso")
        return Settings(lens, flash, quality, iso)
    }

    private companion object {
        const val TAG = "Fotoapparat"
        val AVAILABLE_LENSES: List<LensPosition> = listOf(LensPosition.Back, LensPosition.Front)
        val FLASH_MODES: List<Flash> = listOf(Flash.Off, Flash.Torch)
        val JPEG_QUALITY_RANGE = 0..100
        val SENSOR_SENSITIVITIES = listOf(100, 200, 400, 800)
    }
}
