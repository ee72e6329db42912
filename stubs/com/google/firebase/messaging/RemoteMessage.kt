// Stand-in for Firebase Cloud Messaging's message, which no registry here serves: the data payload,
// the optional notification block, and the payload as intent extras.
package com.google.firebase.messaging

import android.content.Intent

/**
 * Firebase's constructor takes a Bundle instead.
 */
class RemoteMessage(val data: Map<String, String>, val notification: Notification? = null) {

    class Notification(val title: String?, val body: String?)

    fun toIntent(): Intent {
        val intent = Intent()
        for ((key, value) in data) intent.putExtra(key, value)
        return intent
    }
}
