/*
 * Wraps the system download service. downloadFile queues a URL into the public Downloads folder
 * under a timestamped name. checkDownloadedFile reports whether the download with a given id
 * finished and has a local file. downloadFile returns a Uri built from the bare file name, not the
 * id that enqueue produces.
 */
package ru.altavan.app.utils

import android.annotation.SuppressLint
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.Environment
import android.util.Log
import android.webkit.MimeTypeMap
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object DownloadManager {
    @SuppressLint("SimpleDateFormat")
    fun downloadFile(context: Context, url: String, fileName: String): Uri {
        // Timestamp
        val timestampedFileName = fileName + "_" + SimpleDateFormat(
            "yyyyMMdd_HHmmss",
            Locale.getDefault()
        ).format(Date())
        // Download
        try {
            val uri = Uri.parse(url)
            val request = android.app.DownloadManager.Request(uri)
            // The MIME type is guessed from the URL's extension, and may be null when the
            // extension is not recognised.
            request.setMimeType(getMimeType(uri.toString()))
            request.allowScanningByMediaScanner()
            // The stored name is fileName followed by _yyyyMMdd_HHmmss, with no file extension
            // added.
            request.setDestinationInExternalPublicDir(
                Environment.DIRECTORY_DOWNLOADS,
                timestampedFileName
            )
            (context.getSystemService(Context.DOWNLOAD_SERVICE) as android.app.DownloadManager).enqueue(request)
        } catch (e: IllegalStateException) {
            // setDestinationInExternalPublicDir throws IllegalStateException when the public
            // directory can't be used. The exception is logged, and the name is still returned.
            Log.e("DownloadManager", "Could not enqueue download", e)
        }
        // This is returned even when nothing was queued, so it does not prove that a download
        // exists.
        return Uri.parse(timestampedFileName)
    }

    /*
    * Get mime type from the url's file extension
    * */
    private fun getMimeType(url: String): String? {
        var type: String? = null
        val extension: String? = MimeTypeMap.getFileExtensionFromUrl(url)
        if (extension != null) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
        }
        return type
    }

    fun checkDownloadedFile(context: Context, downloadId: Long): Boolean {
        val downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as android.app.DownloadManager
        val cursor: Cursor = downloadManager.query(
            android.app.DownloadManager.Query().setFilterById(downloadId)
        )
        // No row means the service does not know this id, which counts as not downloaded.
        if (cursor.moveToFirst()) {
            val status: Int = cursor.getInt(cursor.getColumnIndex(android.app.DownloadManager.COLUMN_STATUS))
            val uri: String? = cursor.getString(cursor.getColumnIndex(android.app.DownloadManager.COLUMN_LOCAL_URI))
            cursor.close()
            // The method returns true only when the status is successful and a local URI is
            // present.
            return if (status == android.app.DownloadManager.STATUS_SUCCESSFUL && uri != null) {
                true
            } else false
        }
        cursor.close()
        return false
    }
}
