/*
 * Creates, when the application starts, the high-importance notification channel whose id the
 * companion object exposes, so posted notifications and tests can refer to it.
 */
package info.autoline.autoline

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.os.Build

class AutolineApp : Application() {

    companion object {
        const val MAIN_NOTIFICATIONS_CHANNEL_ID = "main"
    }

    override fun onCreate() {
        super.onCreate()

        // Channel classes exist only from API 26, so older devices skip this step.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                MAIN_NOTIFICATIONS_CHANNEL_ID,
                getString(R.string.main_notifications_channel_name),
                NotificationManager.IMPORTANCE_HIGH
            )
            getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
        }
    }
}
