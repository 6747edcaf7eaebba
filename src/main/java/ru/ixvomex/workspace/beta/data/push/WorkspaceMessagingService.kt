package ru.ixvomex.workspace.beta.data.push

import android.Manifest
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.util.Base64
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import ru.ixvomex.workspace.beta.R
import ru.ixvomex.workspace.beta.data.WorkspaceNotificationSoundController

/** The intent extras that MainActivity reads into a [PushNavigationRequest]. */
internal const val EXTRA_REALM_URL = "ru.ixvomex.workspace.beta.extra.REALM_URL"
internal const val EXTRA_PROVIDER_CHAT_KEY = "ru.ixvomex.workspace.beta.extra.PROVIDER_CHAT_KEY"
internal const val EXTRA_TOPIC_NAME = "ru.ixvomex.workspace.beta.extra.TOPIC_NAME"
internal const val EXTRA_WORKSPACE_MESSAGE_ID = "ru.ixvomex.workspace.beta.extra.WORKSPACE_MESSAGE_ID"

/** MainActivity, named by class so that this file does not depend on the activity's code. */
private const val MAIN_ACTIVITY = "ru.ixvomex.workspace.beta.MainActivity"

private val payloadJson = Json { ignoreUnknownKeys = true }

/**
 * What a push says once opened: the server it is from, the chat, topic and message it is about
 * (each optional), and the notification's title and text.
 */
@Serializable
internal data class PushMessagePayload(
    @SerialName("realm_url") val realmUrl: String,
    @SerialName("provider_chat_key") val providerChatKey: String? = null,
    @SerialName("topic_name") val topicName: String? = null,
    @SerialName("workspace_message_id") val workspaceMessageId: Int? = null,
    val title: String,
    val body: String,
)

/**
 * Receives the pushes of the accounts that [PushDeviceRegistrationManager] registered. A push's
 * data holds `key_uuid`, the device key it was sealed for, and `payload`, the sealed JSON
 * [PushMessagePayload] in Base64 (see [LocalPushDeviceIdentityProvider]); each one that opens
 * becomes a notification.
 */
class WorkspaceMessagingService : FirebaseMessagingService() {
    override fun onMessageReceived(message: RemoteMessage) {
        val payload = openPushMessage(LocalPushDeviceIdentityProvider(this), message.data) ?: return
        showPushNotification(this, payload)
    }
}

/** Null when a field is missing, the payload was not sealed for this device or is no payload JSON. */
internal fun openPushMessage(identity: LocalPushDeviceIdentityProvider, data: Map<String, String>): PushMessagePayload? {
    val keyUuid = data["key_uuid"] ?: return null
    val sealed = data["payload"]?.let { runCatching { Base64.decode(it, Base64.DEFAULT) }.getOrNull() } ?: return null
    val plaintext = identity.openPayload(keyUuid, sealed) ?: return null
    return runCatching { payloadJson.decodeFromString<PushMessagePayload>(plaintext.toString(Charsets.UTF_8)) }.getOrNull()
}

/**
 * Posts [payload] as a notification on the channel of the chosen sound, one per conversation (a newer
 * push replaces the older one). Its tap opens MainActivity with the push's extras. False when
 * the push names no valid server or notifications may not be posted.
 */
internal fun showPushNotification(context: Context, payload: PushMessagePayload): Boolean {
    val request = PushNavigationRequest.fromIntentFields(
        payload.realmUrl,
        payload.providerChatKey,
        payload.topicName,
        payload.workspaceMessageId ?: -1
    ) ?: return false
    if (Build.VERSION.SDK_INT >= 33 &&
        ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
    ) {
        return false
    }
    val notificationId = listOf(request.realmUrl, request.providerChatKey, request.topicName).hashCode()
    val intent = Intent()
        .setComponent(ComponentName(context, MAIN_ACTIVITY))
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        .putExtra(EXTRA_REALM_URL, request.realmUrl)
        .putExtra(EXTRA_PROVIDER_CHAT_KEY, request.providerChatKey)
        .putExtra(EXTRA_TOPIC_NAME, request.topicName)
        .putExtra(EXTRA_WORKSPACE_MESSAGE_ID, request.workspaceMessageId ?: -1)
    val contentIntent = PendingIntent.getActivity(
        context,
        notificationId,
        intent,
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )
    val manager = NotificationManagerCompat.from(context)
    val notification = NotificationCompat.Builder(context, WorkspaceNotificationSoundController.messagesChannelId(context))
        .setSmallIcon(R.drawable.chat_bubble)
        .setContentTitle(payload.title)
        .setContentText(payload.body)
        .setStyle(NotificationCompat.BigTextStyle().bigText(payload.body))
        .setCategory(NotificationCompat.CATEGORY_MESSAGE)
        .setAutoCancel(true)
        .setContentIntent(contentIntent)
        .build()
    manager.notify(notificationId, notification)
    return true
}
