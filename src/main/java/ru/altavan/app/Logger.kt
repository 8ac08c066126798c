/*
 * Routes debug messages by category. Multi-rent and socket messages go to logcat at debug level
 * under tags from LoggerKt. Common and Ofo BLE messages produce no output at all, whatever
 * arguments are passed.
 */
package ru.altavan.app

import android.util.Log

object Logger {

    private const val isCommonLoggingEnabled = true

    private const val isMultiRentLoggingEnabled = false

    private const val isOfoBleLoggingEnabled = true

    private const val isSocketLoggingEnabled = false

    fun writeCommonDebugLog(tag: String, message: String, error: Throwable? = null) {
        // No output is written.
    }

    fun writeMultiRentLog(message: String) {
        Log.d(TAG_MULTI_RENT_DATA, message)
    }

    fun writeOfoBleLog(message: String) {
        // No output is written.
    }

    fun writeSocketLog(message: String) {
        Log.d(TAG_SOCKET, message)
    }
}
