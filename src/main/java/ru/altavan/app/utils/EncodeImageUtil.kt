package ru.altavan.app.utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import java.io.ByteArrayOutputStream
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Photos as the base64 JPEG text the server takes, scaled down first.
 */
object EncodeImageUtil {

    private const val JPEG_QUALITY = 80

    /** Scales the bitmap so that its longer side is at most maxSide pixels. */
    fun encodeImage(bmp: Bitmap, maxSide: Float = 1024f): String {
        val longerSide = max(bmp.width, bmp.height)
        val scale = if (longerSide > maxSide) maxSide / longerSide else 1f
        return encode(scaled(bmp, scale))
    }

    /** Scales the bitmap to the given width, keeping its proportions. */
    fun encodeImageWithSize(bmp: Bitmap, width: Float): String = encode(scaled(bmp, width / bmp.width))

    fun scaleImage64(base64: String, width: Float): String {
        val bytes = Base64.decode(base64, Base64.DEFAULT)
        return encodeImageWithSize(BitmapFactory.decodeByteArray(bytes, 0, bytes.size), width)
    }

    private fun scaled(bmp: Bitmap, scale: Float): Bitmap =
        if (scale == 1f) bmp
        else Bitmap.createScaledBitmap(
            bmp,
            max(1, (bmp.width * scale).roundToInt()),
            max(1, (bmp.height * scale).roundToInt()),
            true
        )

    private fun encode(bmp: Bitmap): String {
        val stream = ByteArrayOutputStream()
        bmp.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, stream)
        return Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP)
    }
}
