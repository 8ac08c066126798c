// Stand-in for Fotoapparat 2.x (io.fotoapparat), not served by any registry here: the members this
// project calls. There is no camera behind it: a stand-in camera device takes plain placeholder
// pictures.
package io.fotoapparat.result

import android.graphics.Bitmap
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import java.io.File
import java.util.concurrent.Executor
import java.util.concurrent.Executors

/** A result that becomes available later, off the main thread. */
class PendingResult<T> internal constructor(private val executor: Executor, private val work: () -> T) {

    /**
     * Runs the work in the background and calls [callback] on the main thread with its result, or
     * with null if it failed.
     */
    fun whenAvailable(callback: (T?) -> Unit) {
        executor.execute {
            val result = try {
                work()
            } catch (e: Exception) {
                android.util.Log.e("Fotoapparat", "Taking the picture failed", e)
                null
            }
            mainHandler.post { callback(result) }
        }
    }

    private companion object {
        val mainHandler by lazy { Handler(Looper.getMainLooper()) }
    }
}

/** A picture taken by the (stand-in) camera. */
class PhotoResult internal constructor(
    private val executor: Executor,
    private val jpegQuality: Int?,
    private val takeable: Boolean
) {
    /**
     * Writes the picture to [file] as JPEG: a plain grey placeholder image, as there is no
     * camera to take a real one.
     */
    fun saveToFile(file: File): PendingResult<Unit> = PendingResult(executor) {
        check(takeable) { "The camera is not started" }
        val bitmap = Bitmap.createBitmap(PICTURE_WIDTH, PICTURE_HEIGHT, Bitmap.Config.ARGB_8888)
        try {
            bitmap.eraseColor(Color.GRAY)
            file.outputStream().use { out ->
                check(bitmap.compress(Bitmap.CompressFormat.JPEG, jpegQuality ?: 90, out)) {
                    "Could not encode the picture"
                }
            }
        } finally {
            bitmap.recycle()
        }
    }

    internal companion object {
        const val PICTURE_WIDTH = 320
        const val PICTURE_HEIGHT = 240

        /** One background thread for all picture work, in order. */
        val pictureExecutor: Executor by lazy { Executors.newSingleThreadExecutor() }
    }
}
