/*
 * Checks whether single runtime permissions are granted and asks for them, from either a fragment
 * or an activity.
 */
package ru.altavan.app.utils

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

object PermissionUtils {
    fun isPermissionGranted(context: Context, permissions: String): Boolean {
        // The result is true only when the check returns `PERMISSION_GRANTED`.
        return ContextCompat.checkSelfPermission(context, permissions) == PackageManager.PERMISSION_GRANTED
    }

    fun requestPermission(fragment: Fragment, permission: String, requestCode: Int) {
        fragment.requestPermissions(arrayOf(permission), requestCode)
    }

    fun requestPermission(activityCompat: Activity, permission: String, requestCode: Int) {
        // Below API 23 nothing is requested, so no result callback arrives for that request code.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            activityCompat.requestPermissions(arrayOf(permission), requestCode)
        }
    }

}
