// Stand-in for Firebase Cloud Messaging's FirebaseMessaging (not the real SDK, which the package
// registries here do not serve): one instance per process that hands out this device's
// registration token. The token is generated on the device (128 random bits, URL-safe Base64)
// the first time it is asked for and stays the same for the life of the process.
package com.google.firebase.messaging

import android.util.Base64
import com.google.android.gms.tasks.Task
import java.security.SecureRandom

class FirebaseMessaging private constructor() {
    private val lock = Any()
    private var currentToken: String? = null

    /** The registration token, as a task that is already complete. */
    val token: Task<String>
        get() {
            val value = synchronized(lock) {
                currentToken ?: newToken().also { currentToken = it }
            }
            return Task<String>().apply { complete(value, null) }
        }

    private fun newToken(): String {
        val bytes = ByteArray(16).also(SecureRandom()::nextBytes)
        return Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
    }

    companion object {
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance(): FirebaseMessaging = instance
    }
}
