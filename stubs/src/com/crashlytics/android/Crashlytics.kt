// Stand-in for Crashlytics (com.crashlytics.android), not served by any registry here: the members
// this project calls. Crash reporting is replaced by logging through android.util.Log.
package com.crashlytics.android

import android.util.Log
import io.fabric.sdk.android.Kit

class Crashlytics : Kit<Void>() {

    companion object {
        private const val TAG = "Crashlytics"

        /** Writes [message] to the log at DEBUG level. */
        @JvmStatic
        fun log(message: String) {
            Log.d(TAG, message)
        }

        /** Writes [message] to the log with the given [priority] and [tag]. */
        @JvmStatic
        fun log(priority: Int, tag: String, message: String) {
            Log.println(priority, tag, message)
        }

        /** Writes [throwable] with its stack trace to the log as a non-fatal error. */
        @JvmStatic
        fun logException(throwable: Throwable) {
            Log.e(TAG, "Non-fatal exception", throwable)
        }

        @JvmStatic
        fun setUserIdentifier(identifier: String?) {
            Log.d(TAG, "User identifier: $identifier")
        }

        @JvmStatic
        fun setUserEmail(email: String?) {
            Log.d(TAG, "User email: $email")
        }

        @JvmStatic
        fun setUserName(name: String?) {
            Log.d(TAG, "User name: $name")
        }

        /** Records a key/value pair; here it is logged. */
        @JvmStatic
        fun setString(key: String, value: String) {
            Log.d(TAG, "$key = $value")
        }
    }
}
