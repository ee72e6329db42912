package info.autoline.autoline

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import com.google.firebase.messaging.RemoteMessage
import info.autoline.autoline.activity.main.MainActivity
import info.autoline.autoline.service.cloudmessaging.MessagingService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MessagingServiceTest {

    @Test
    fun messageBecomesANotificationThatOpensMainActivity() {
        val app = RuntimeEnvironment.getApplication()
        val registered = app.packageManager.queryIntentServices(Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.packageName), 0)
        assertEquals(MessagingService::class.java.name, registered.single().serviceInfo.name)

        val service = Robolectric.buildService(MessagingService::class.java).create().get()
        service.onMessageReceived(RemoteMessage(mapOf("title" to "New offer", "body" to "Tractor", "offer" to "42")))
        val notifications = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val shown = shadowOf(notifications).allNotifications.single()
        assertEquals(AutolineApp.MAIN_NOTIFICATIONS_CHANNEL_ID, shown.channelId)
        assertNotNull(notifications.getNotificationChannel(shown.channelId))
        assertEquals("New offer", shown.extras.getString(Notification.EXTRA_TITLE))
        val tap = shadowOf(shown.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
        assertEquals("42", tap.getStringExtra("offer"))

        // Without a data payload the notification block gives the text, and the newer message replaces the shown one
        service.onMessageReceived(RemoteMessage(emptyMap(), RemoteMessage.Notification("Price drop", "Truck")))
        assertEquals("Price drop", shadowOf(notifications).allNotifications.single().extras.getString(Notification.EXTRA_TITLE))
    }
}
