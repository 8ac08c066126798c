/*
 * Turns activity resumes and UI-hidden memory trims into alternating foreground and background
 * calls on the delegate. The appInForeground flag makes each change fire once, however many
 * activities resume or trim levels arrive. Resumes come through ActivityLifecycleCallbacks and
 * trims through ComponentCallbacks2, so the handler must be registered as both.
 */
package ru.altavan.app

import android.app.Activity
import android.app.Application
import android.content.ComponentCallbacks2
import android.content.res.Configuration
import android.os.Bundle

/**
 * Tells the delegate when the app goes to the background (its UI is hidden) and when an activity
 * comes back to the foreground after that.
 */
class AppLifecycleHandler(private val lifecycleDelegate: LifecycleDelegate) :
    Application.ActivityLifecycleCallbacks, ComponentCallbacks2 {

    /**
     * Starts false, so the first resume after launch reports a foreground.
     */
    private var appInForeground = false

    override fun onActivityResumed(activity: Activity) {
        if (!appInForeground) {
            appInForeground = true
            lifecycleDelegate.onAppForegrounded()
        }
    }

    override fun onTrimMemory(level: Int) {
        // TRIM_MEMORY_UI_HIDDEN is the level sent when all of the app's UI has been hidden; every
        // other trim level is ignored.
        if (level == ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN && appInForeground) {
            appInForeground = false
            lifecycleDelegate.onAppBackgrounded()
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
    override fun onConfigurationChanged(newConfig: Configuration) {}
    override fun onLowMemory() {}
}
