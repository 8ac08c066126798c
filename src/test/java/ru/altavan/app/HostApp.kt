package ru.altavan.app

import com.facebook.FacebookSdk

/**
 * The app as Robolectric runs it (robolectric.properties): on a device the Facebook SDK's own
 * content provider starts the SDK before Application.onCreate; Robolectric installs no providers,
 * so this does that part, then runs the app's own onCreate.
 */
class HostApp : App() {
    override fun onCreate() {
        @Suppress("DEPRECATION")
        FacebookSdk.sdkInitialize(this)
        super.onCreate()
    }
}
