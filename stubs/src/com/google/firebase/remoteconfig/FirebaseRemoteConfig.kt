// Stand-in for Firebase Remote Config (com.google.firebase.remoteconfig) 19.x, whose API is not
// served by any registry here: the members this project calls. There is no Remote Config server:
// a fetch reads the values the console would publish from a small JSON file (key to value,
// stubs/data/remote-config.json, or the file the standin.remoteConfig property names); without
// that file it succeeds with no values, so the getters return the defaults the app sets.
package com.google.firebase.remoteconfig

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.io.File
import org.json.JSONObject

class FirebaseRemoteConfig private constructor() {

    private val lock = Any()

    /** Defaults set by the app, kept as their string form, as remote values also are. */
    private var defaults: Map<String, String> = emptyMap()

    /** The activated remote values; they take precedence over [defaults]. */
    private var active: Map<String, String> = emptyMap()

    /** The last fetched remote values, waiting for [activateFetched]; null when there are none. */
    private var fetched: Map<String, String>? = null

    private var settings = FirebaseRemoteConfigSettings.Builder().build()

    fun setConfigSettings(settings: FirebaseRemoteConfigSettings) {
        synchronized(lock) { this.settings = settings }
    }

    /** Replaces the defaults with [defaults]; each value is kept as its string form. */
    fun setDefaults(defaults: Map<String, Any>) {
        val asStrings = defaults.mapValues { (_, value) ->
            when (value) {
                is ByteArray -> String(value, Charsets.UTF_8)
                else -> value.toString()
            }
        }
        synchronized(lock) { this.defaults = asStrings }
    }

    /**
     * Fetches the remote values from the config file (none when it is missing); this completes at
     * once, and [activateFetched] can then activate them.
     */
    @Suppress("UNUSED_PARAMETER")
    fun fetch(cacheExpirationSeconds: Long): Task<Void> {
        val file = File(System.getProperty("standin.remoteConfig") ?: "stubs/data/remote-config.json")
        val values = if (!file.isFile) emptyMap() else JSONObject(file.readText()).let { json ->
            json.keys().asSequence().filter { !it.startsWith("_") }.associateWith { json.get(it).toString() }
        }
        synchronized(lock) { fetched = values }
        return Tasks.forResult<Void>(null)
    }

    /** Makes the last fetched values active. Returns false when nothing fetched was waiting. */
    fun activateFetched(): Boolean = synchronized(lock) {
        val pending = fetched ?: return false
        active = pending
        fetched = null
        true
    }

    private fun value(key: String): String? = synchronized(lock) { active[key] ?: defaults[key] }

    /** true for "1", "true", "t", "yes", "y", "on" (any case); false for anything else or no value. */
    fun getBoolean(key: String): Boolean =
        value(key)?.trim()?.lowercase() in setOf("1", "true", "t", "yes", "y", "on")

    /** The value as a whole number, or 0 when there is none or it is not one. */
    fun getLong(key: String): Long = value(key)?.trim()?.toLongOrNull() ?: 0L

    /** The value as a number, or 0.0 when there is none or it is not one. */
    fun getDouble(key: String): Double = value(key)?.trim()?.toDoubleOrNull() ?: 0.0

    /** The value as text, or "" when there is none. */
    fun getString(key: String): String = value(key) ?: ""

    companion object {
        private val shared by lazy { FirebaseRemoteConfig() }

        /** The one shared instance. */
        @JvmStatic
        fun getInstance(): FirebaseRemoteConfig = shared
    }
}
