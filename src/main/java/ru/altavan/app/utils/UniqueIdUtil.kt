package ru.altavan.app.utils

import android.annotation.SuppressLint
import android.preference.PreferenceManager
import android.provider.Settings
import java.util.UUID
import ru.altavan.app.App

/**
 * The id this installation sends as its device id: ANDROID_ID, or a random id kept in the
 * preferences where the system gives none.
 */
object UniqueIdUtil {

    private const val UNIQUE_ID_KEY = "unique_id"

    @SuppressLint("HardwareIds")
    fun getUniqueId(): String {
        val androidId = Settings.Secure.getString(App.context.contentResolver, Settings.Secure.ANDROID_ID)
        if (!androidId.isNullOrEmpty()) return androidId
        val prefs = PreferenceManager.getDefaultSharedPreferences(App.context)
        return prefs.getString(UNIQUE_ID_KEY, null)
            ?: UUID.randomUUID().toString().also { prefs.edit().putString(UNIQUE_ID_KEY, it).apply() }
    }
}
