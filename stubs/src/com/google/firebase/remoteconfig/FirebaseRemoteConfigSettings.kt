// Stand-in for Firebase Remote Config (com.google.firebase.remoteconfig) 19.x, whose API is not
// served by any registry here: the members this project calls.
package com.google.firebase.remoteconfig

/** Settings for [FirebaseRemoteConfig]; made with [Builder]. */
class FirebaseRemoteConfigSettings private constructor(
    internal val developerModeEnabled: Boolean
) {
    class Builder {
        private var developerModeEnabled = false

        fun setDeveloperModeEnabled(enabled: Boolean): Builder = apply { developerModeEnabled = enabled }

        fun build(): FirebaseRemoteConfigSettings = FirebaseRemoteConfigSettings(developerModeEnabled)
    }
}
