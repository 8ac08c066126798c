/*
 * Builds a notification message from a Bundle and hands it to
 * MyFirebaseMessagingService.onMessageReceived. It then returns the Intent saved in the single
 * notification posted, read through Robolectric shadows. The tests check which activity that
 * Intent names and what extras it carries.
 */
package ru.altavan.app.data.notification

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.altavan.app.ui.SplashActivity
import ru.altavan.app.ui.main.alarmMode.AlarmModeActivity

/** A push becomes a notification whose tap opens the screen its OBJECT_TYPE / OBJECT_ID name. */
@RunWith(RobolectricTestRunner::class)
class MyFirebaseMessagingServiceTest {

    private val service = Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()

    private fun push(vararg data: Pair<String, String>): Intent {
        val bundle = Bundle().apply {
            putString("from", "stand-in")
            // The gcm.n. keys carry the message's notification part: its flag, title and body.
            putString("gcm.n.e", "1")
            putString("gcm.n.title", "Altavan")
            putString("gcm.n.body", "body")
            data.forEach { (k, v) -> putString(k, v) }
        }
        val manager = service.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Clearing first lets single() see only this push's notification.
        manager.cancelAll()
        service.onMessageReceived(RemoteMessage(bundle))
        val notification = shadowOf(manager).allNotifications.single()
        // savedIntent is the Intent the PendingIntent was made from.
        return shadowOf(notification.contentIntent).savedIntent
    }

    @Test
    fun aPushOpensTheScreenItNames() {
        val alarm = push("OBJECT_TYPE" to MyFirebaseMessagingService.ALARM_ZONE, "OBJECT_ID" to "B.1001")
        assertEquals(AlarmModeActivity::class.java.name, alarm.component!!.className)
        assertEquals("B.1001", alarm.getStringExtra("ALARM_KEY_NUMBER_VEHICLE"))
        // With no OBJECT_TYPE, the tap opens SplashActivity.
        assertEquals(SplashActivity::class.java.name, push().component!!.className)
    }

    @Test
    fun aSecondPushForTheSameScreenCarriesItsOwnExtras() {
        // The first notification stays untapped; its PendingIntent is still there.
        push("OBJECT_TYPE" to MyFirebaseMessagingService.ALARM_ZONE, "OBJECT_ID" to "10000003")
        // Android treats PendingIntents that differ only in extras as the same one, so this checks
        // that the second push really carries 10000001 and not the first push's 10000003.
        val alarm = push("OBJECT_TYPE" to MyFirebaseMessagingService.ALARM_ZONE, "OBJECT_ID" to "10000001")
        assertEquals("10000001", alarm.getStringExtra("ALARM_KEY_NUMBER_VEHICLE"))
        push()
        // A News push passes its OBJECT_TYPE on in the tap intent.
        assertEquals("News", push("OBJECT_TYPE" to "News").getStringExtra("OBJECT_TYPE"))
    }
}
