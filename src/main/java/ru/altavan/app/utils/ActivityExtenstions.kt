/*
 * Launches the gallery picker or the camera for a result. The two request codes let the caller's
 * onActivityResult tell which one returned. makePhoto creates an image file, gives the camera a
 * FileProvider Uri to write into, and returns the plain file Uri so the caller can read the photo
 * once the result arrives.
 */
package ru.altavan.app.utils

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.core.content.FileProvider
import java.io.File
import java.io.IOException

const val REQUEST_CODE_GALLERY = 2228
const val REQUEST_CODE_CAMERA = 2229

fun Activity.openGallery() {
    val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
    intent.type = "image/*"
    startActivityForResult(intent, REQUEST_CODE_GALLERY)
}

// Returns the file Uri of the photo; the camera app gets the FileProvider Uri
fun Activity.makePhoto():Uri? {
    var imageUri : Uri? = null
    val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
    // Returns null when no app can take a photo, or when the file can't be created, so callers
    // must check for null.
    if (takePictureIntent.resolveActivity(packageManager) == null) return imageUri

    var photoFile: File? = null
    var photoURI: Uri? = null
    try {
        photoFile = FileUtil.createImageFile()
        imageUri = Uri.fromFile(photoFile)

    } catch (ex: IOException) {
        return imageUri
    }

    if (photoFile == null) return imageUri

    try {
        photoURI = FileProvider.getUriForFile(this, "one.seagull.app.provider", photoFile)
    } catch (e: IOException) {
        e.printStackTrace()
    }


    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
    // Assigning the flags replaces any earlier flags, so the write grant is the only one set; it
    // lets the camera app write to photoURI.
    takePictureIntent.flags = Intent.FLAG_GRANT_WRITE_URI_PERMISSION
    startActivityForResult(takePictureIntent, REQUEST_CODE_CAMERA)
    return imageUri
}
