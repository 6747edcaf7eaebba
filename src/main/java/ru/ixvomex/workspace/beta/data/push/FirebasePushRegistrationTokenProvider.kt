/*
 * Fetches the device's current FCM token from Firebase Messaging.
 */
package ru.ixvomex.workspace.beta.data.push

import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.tasks.await

/** Получает текущий FCM-токен через Firebase SDK. */
class FirebasePushRegistrationTokenProvider : PushRegistrationTokenProvider {
    /**
     * await suspends until the token task completes and rethrows the task's failure.
     */
    override suspend fun currentToken(): String = FirebaseMessaging.getInstance().token.await()
}
