/*
 * Sends analytics to Firebase Analytics and error reports to Crashlytics. The profile is written
 * to both, so crash reports and events carry the same user id.
 */
package ru.altavan.app.data.repository

import android.util.Log

import com.crashlytics.android.Crashlytics
import com.google.firebase.analytics.FirebaseAnalytics

import ru.altavan.app.App
import ru.altavan.app.data.api.model.ProfileResponse

class AnalyticServiceCrashlyticsImpl : AnalyticService {

    /**
     * Obtained when the object is built, so App.context must already be set by then.
     */
    private val firebaseAnalytics = FirebaseAnalytics.getInstance(App.context)

    override fun setupUserProperties(profile: ProfileResponse) {

        firebaseAnalytics.setUserId(profile.id)
        firebaseAnalytics.setUserProperty("email", profile.email)
        // The full name is joined by spaces, so a missing patronymic leaves a trailing space, and
        // any null part appears as the text null.
        firebaseAnalytics.setUserProperty(
            "fullName",
            "${profile.name} ${profile.surname} ${profile.patronymic}"
        )
        firebaseAnalytics.setUserProperty(
            "phoneNumber",
            profile.phoneNumber
        )

        Crashlytics.setUserIdentifier(profile.id)
        Crashlytics.setUserEmail(profile.email)
        Crashlytics.setUserName("${profile.name} ${profile.surname} ${profile.patronymic}")
    }

    override fun logEvent(event: AnalyticService.Event) {
        // Events are sent with no parameter bundle, only their name.
        firebaseAnalytics.logEvent(event.eventId, null)
    }

    override fun logError(message: String, tag: String, error: Throwable) {
        // The message is logged at WARN before the exception, so it shows in that report's log
        // trail.
        Crashlytics.log(Log.WARN, tag, message)
        Crashlytics.logException(error)
    }
}
