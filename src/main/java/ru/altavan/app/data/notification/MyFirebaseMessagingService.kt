/*
 * Turns incoming Firebase pushes into tapped-to-open system notifications, and flags the device
 * token for re-upload when it changes. A push is shown only when it carries a notification
 * payload: onMessageReceived hands it to sendNotification, which reads OBJECT_TYPE and OBJECT_ID
 * from the data map to pick the screen to open, and createNotification then posts it. Every
 * PendingIntent takes a fresh code from the shared requestCodes counter, so several pending
 * notifications never overwrite each other's extras.
 */
package ru.altavan.app.data.notification

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Build
import android.provider.Settings
import android.util.Log

import androidx.core.app.NotificationCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import java.util.concurrent.atomic.AtomicInteger

import org.json.JSONObject

import ru.altavan.app.Logger
import ru.altavan.app.R
import ru.altavan.app.data.storage.StorageRepositoryImpl
import ru.altavan.app.ui.SplashActivity
import ru.altavan.app.ui.main.alarmMode.AlarmModeActivity
import ru.altavan.app.ui.main.alarmMode.AlarmPaymentActivity
import ru.altavan.app.ui.main.userRequests.userAppeal.UserAppealActivity

class MyFirebaseMessagingService : FirebaseMessagingService() {
    private val TAG = "MyFirebaseMsgService"

    /**
     * Data-only messages (notification == null) are logged by sender and otherwise dropped;
     * nothing is shown for them.
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        Logger.writeCommonDebugLog(TAG, "From: " + remoteMessage.from!!)
        val notification = remoteMessage.notification
        if (notification != null) {
            Logger.writeCommonDebugLog(TAG, "Message Notification Body: " + notification.body)
            sendNotification(notification, remoteMessage.data)
        }
    }

    /**
     * The token is not sent from here; only a storage flag is set, so the upload happens wherever
     * that flag is later read.
     */
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        Logger.writeCommonDebugLog(this::class.java.simpleName, "Refreshed token: $token")
        StorageRepositoryImpl.putNeedUpdateNotificationToken(true)
    }

    /**
     * The data map is wrapped in a JSONObject, whose getString throws for a missing key; the
     * catches turn that into null. The two alarm types return early, while any other or missing
     * OBJECT_TYPE falls through to the appeal or splash path below.
     */
    private fun sendNotification(messageBody: RemoteMessage.Notification, data: Map<String, String>) {
        val map = JSONObject(data)
        var strObjectType: String? = null
        try {
            strObjectType = map.getString("OBJECT_TYPE")
        } catch (e: Exception) {
            e.stackTrace
        }
        Log.e("OBJECT", map.toString())
        if (strObjectType != null) {
            when (strObjectType) {
                ALARM_ZONE -> {
                    // OBJECT_ID is read here without a catch, so an alarm push lacking it throws
                    // out of this method and shows nothing.
                    val strVehicleNumber = map.getString("OBJECT_ID")
                    val intent = Intent(this, AlarmModeActivity::class.java)
                    intent.putExtra("ALARM_KEY_NUMBER_VEHICLE", strVehicleNumber)
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    // FLAG_ONE_SHOT makes the intent usable once; the incremented code keeps it
                    // distinct from earlier pending alarm intents for the same activity.
                    val pendingIntent = PendingIntent.getActivity(this, requestCodes.incrementAndGet(), intent, PendingIntent.FLAG_ONE_SHOT)
                    createNotification(messageBody, pendingIntent)
                    return
                }
                ALARM_PAYMENT -> {
                    val strVehicleNumber = map.getString("OBJECT_ID")
                    val intent = Intent(this, AlarmPaymentActivity::class.java)
                    intent.putExtra("ALARM_KEY_NUMBER_VEHICLE", strVehicleNumber)
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    val pendingIntent = PendingIntent.getActivity(this, requestCodes.incrementAndGet(), intent, PendingIntent.FLAG_ONE_SHOT)
                    createNotification(messageBody, pendingIntent)
                    return
                }
            }
        }
        // Fallback route: an OBJECT_ID opens the appeal screen, and no OBJECT_ID opens the splash
        // screen with no appeal extra.
        var appealId: String? = null
        try {
            appealId = map.getString("OBJECT_ID")
        } catch (e: Exception) {
            e.stackTrace
        }
        val intent = if (appealId != null) {
            Intent(this, UserAppealActivity::class.java)
        } else {
            Intent(this, SplashActivity::class.java)
        }
        if (appealId != null) {
            // An id starting with s or S loses its first two characters before parsing, e.g.
            // "s-42" gives 42L, while "17" gives 17L; any text that is not a number throws
            // NumberFormatException here.
            if (appealId.toLowerCase().startsWith("s")) {
                intent.putExtra("EXTRA_KEY_APPEAL", appealId.substring(2).toLong())
            } else {
                intent.putExtra("EXTRA_KEY_APPEAL", appealId.toLong())
            }
        }
        // The raw id and type are passed as well, and each is null when absent from the push.
        intent.putExtra("ALARM_KEY_NUMBER_VEHICLE", appealId)
        intent.putExtra("OBJECT_TYPE", strObjectType as String?)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        val pendingIntent = PendingIntent.getActivity(this, requestCodes.incrementAndGet(), intent, PendingIntent.FLAG_ONE_SHOT)
        createNotification(messageBody, pendingIntent)
    }

    /**
     * Builds a max-priority notification with lights, vibration and the default sound, which
     * cancels itself when tapped. It posts nothing if the notification service is unavailable.
     */
    private fun createNotification(messageBody: RemoteMessage.Notification, pendingIntent: PendingIntent) {
        val channelId = getString(R.string.default_notification_channel_id)
        val textStyle = NotificationCompat.BigTextStyle()
        val notificationBuilder = NotificationCompat.Builder(this, channelId)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setDefaults(NotificationCompat.DEFAULT_LIGHTS or NotificationCompat.DEFAULT_VIBRATE)
                .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setStyle(textStyle)
                .setSmallIcon(R.drawable.ic_small_bike)
                .setLargeIcon(BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher))
                .setContentTitle(messageBody.title)
                .setContentText(messageBody.body)
                .setContentIntent(pendingIntent)
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?
        if (notificationManager != null) {
            // From Android 8 a channel must exist before notify; creating one whose id is already
            // registered does not reset importance the user has changed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val channel =
                        NotificationChannel(channelId, getString(R.string.default_notification_channel_name_main),
                                NotificationManager.IMPORTANCE_HIGH)
                notificationManager.createNotificationChannel(channel)
            }
            // The id is the clock truncated to Int, so each push appears as its own entry; two
            // posted in the same millisecond share an id, and the later one replaces the first.
            notificationManager.notify(System.currentTimeMillis().toInt(), notificationBuilder.build())
        }
    }

    companion object {

        /**
         * Compared against the OBJECT_TYPE value in the push data.
         */
        const val ALARM_ZONE = "AlarmZone"

        const val ALARM_PAYMENT = "AlarmPayment"

        /**
         * One request code per notification, so a second push for the same screen keeps its own
         * extras even within the same millisecond; seeded from the clock so codes of an earlier
         * process are not met again.
         */
        private val requestCodes = AtomicInteger(System.currentTimeMillis().toInt())
    }
}
