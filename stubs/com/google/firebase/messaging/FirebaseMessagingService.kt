// Stand-in for Firebase Cloud Messaging's service, which no registry here serves: a plain Service
// with the callbacks that the app's MessagingService overrides. Nothing delivers messages to it;
// the Firebase host would call these.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

open class FirebaseMessagingService : Service() {

    open fun onMessageReceived(remoteMessage: RemoteMessage) {}

    open fun onNewToken(token: String) {}

    override fun onBind(intent: Intent?): IBinder? = null
}
