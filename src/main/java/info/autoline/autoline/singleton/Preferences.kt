/*
 * Wraps one private SharedPreferences file, "prefs", behind a process-wide singleton. It stores
 * the messaging registration token and the last host as strings, and each getter returns null when
 * its key is unset.
 */
package info.autoline.autoline.singleton

import android.content.Context
import android.content.SharedPreferences

class Preferences(context: Context) {

    companion object {
        const val KEY_FCM_REG_TOKEN = "fcm_reg_token"
        const val KEY_LAST_HOST = "last_host"

        @Volatile
        private var INSTANCE: Preferences? = null

        /**
         * Double-checked locking. The volatile read skips the lock once the instance exists, and
         * the second check inside the lock stops two threads from both constructing it. Only the
         * application context is kept.
         */
        fun getInstance(context: Context): Preferences {
            val tempInstance = INSTANCE
            if (tempInstance != null) {
                return tempInstance
            }

            synchronized(this) {
                return INSTANCE ?: Preferences(context.applicationContext).also { INSTANCE = it }
            }
        }
    }

    /**
     * The file is opened on first access, not in the constructor.
     */
    val prefs: SharedPreferences by lazy { context.getSharedPreferences("prefs", Context.MODE_PRIVATE) }

    /**
     * apply() writes asynchronously, and passing a null token removes the key.
     */
    fun saveFirebaseRegistrationToken(token: String?) {
        prefs.edit().putString(KEY_FCM_REG_TOKEN, token).apply()
    }

    fun getFirebaseRegistrationToken(): String? {
        return prefs.getString(KEY_FCM_REG_TOKEN, null)
    }

    fun saveLastHost(host: String) {
        prefs.edit().putString(KEY_LAST_HOST, host).apply()
    }

    fun getLastHost(): String? {
        return prefs.getString(KEY_LAST_HOST, null)
    }
}
