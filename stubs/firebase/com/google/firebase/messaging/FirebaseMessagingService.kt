// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService (not the real SDK, which the
// package registries here do not serve): a Service that turns each MESSAGING_EVENT intent it is
// started with into a RemoteMessage for onMessageReceived, then stops for that start.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

open class FirebaseMessagingService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val extras = intent?.extras
        if (intent?.action == ACTION_MESSAGING_EVENT && extras != null) {
            onMessageReceived(RemoteMessage(extras))
        }
        stopSelf(startId)
        return START_NOT_STICKY
    }

    /** Called for every received message. */
    open fun onMessageReceived(message: RemoteMessage) = Unit

    private companion object {
        const val ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT"
    }
}
