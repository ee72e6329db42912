// Stand-in for Firebase Analytics, which no registry here serves: it writes each event and its
// parameters to the log instead of sending them.
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle
import android.util.Log

class FirebaseAnalytics private constructor() {

    companion object {
        private val INSTANCE = FirebaseAnalytics()

        fun getInstance(context: Context): FirebaseAnalytics = INSTANCE
    }

    /**
     * Firebase checks event names; this stub takes any.
     */
    fun logEvent(name: String, params: Bundle?) {
        Log.i("FirebaseAnalytics", "$name ${params?.keySet()?.associateWith { params.get(it) }}")
    }
}
