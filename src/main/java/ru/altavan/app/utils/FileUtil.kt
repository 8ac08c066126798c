package ru.altavan.app.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Environment
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import ru.altavan.app.App

/**
 * Files for photos: a new empty file for the camera to write into, and a copy of a photo turned
 * upright by its EXIF orientation.
 */
object FileUtil {

    fun createImageFile(): File {
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
        val storageDir = App.context.getExternalFilesDir(Environment.DIRECTORY_PICTURES) ?: App.context.cacheDir
        storageDir.mkdirs()
        return File.createTempFile("JPEG_${timeStamp}_", ".jpg", storageDir)
    }

    fun rotatePhoto(context: Context, uri: Uri): File {
        val bitmap = context.contentResolver.openInputStream(uri).use { BitmapFactory.decodeStream(it) }
        val file = createImageFile()
        if (bitmap != null) {
            val rotated = ExifInterfaceUtil.rotateImage(context, uri, bitmap)
            FileOutputStream(file).use { rotated.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        }
        return file
    }
}
