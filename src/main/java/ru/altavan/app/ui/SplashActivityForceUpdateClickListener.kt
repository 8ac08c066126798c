/*
 * Dialog click listener that restarts the SplashActivity presenter's loading with 230 and the
 * forceUpdate flag it was built with.
 */
package ru.altavan.app.ui

import android.content.DialogInterface

internal class SplashActivityForceUpdateClickListener(
    private val activity: SplashActivity,
    private val forceUpdate: Boolean
) :
    DialogInterface.OnClickListener {

    override fun onClick(di: DialogInterface?, i: Int) {
        activity.presenter.onStartLoading(230, forceUpdate)
    }
}
