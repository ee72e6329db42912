/*
 * Turns each message passed to onMessageReceived into a high-priority, auto-cancelling
 * notification that opens MainActivity, and stores each new registration token in Preferences. The
 * title and body are read from the data payload first and fall back to the notification payload.
 * The whole message is copied into the launch intent as extras.
 */
package info.autoline.autoline.service.cloudmessaging

import android.app.PendingIntent
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import info.autoline.autoline.AutolineApp
import info.autoline.autoline.R
import info.autoline.autoline.activity.main.MainActivity
import info.autoline.autoline.singleton.Preferences

class MessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)

        // The fixed request code 123 with FLAG_UPDATE_CURRENT reuses one pending intent and
        // refreshes its extras with this message's data.
        val notificationPendingIntent = PendingIntent.getActivity(
            this,
            123,
            Intent(this, MainActivity::class.java).apply {
                // Activities above an existing MainActivity are closed instead of another copy
                // being stacked on top.
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                putExtras(remoteMessage.toIntent())
            },
            PendingIntent.FLAG_UPDATE_CURRENT
        )

        // A data-payload value wins over the notification payload. If neither has a value the
        // result is null, and the notification shows no text for that field.
        val title = remoteMessage.data.get("title") ?: remoteMessage.notification?.title
        val body = remoteMessage.data.get("body") ?: remoteMessage.notification?.body

        val notification = NotificationCompat.Builder(this, AutolineApp.MAIN_NOTIFICATIONS_CHANNEL_ID)
            .setContentTitle(title)
            .setContentText(body)
            .setSmallIcon(R.drawable.ic_stat_ic_notification)
            .setContentIntent(notificationPendingIntent)
            .setAutoCancel(true)
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .build()


        // Because NOTIFICATION_ID is fixed, each message replaces the previous notification
        // instead of adding another.
        NotificationManagerCompat.from(applicationContext)
            .notify(NOTIFICATION_ID, notification)
    }

    /**
     * Overwrites any token saved earlier.
     */
    override fun onNewToken(token: String) {
        Preferences.getInstance(this).saveFirebaseRegistrationToken(token)
    }

    companion object {
        private const val NOTIFICATION_ID = 123
    }
}
