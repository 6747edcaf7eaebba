package ru.ixvomex.workspace.beta.data

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.ContentResolver
import android.content.Context
import android.media.AudioAttributes
import android.net.Uri
import ru.ixvomex.workspace.beta.R

/** The sounds that a new message can make. */
enum class WorkspaceNotificationSound(val rawResource: Int) {
    DEFAULT(R.raw.notification_default),
    DIGITAL(R.raw.notification_digital),
    GLASS(R.raw.notification_glass),
    PULSE(R.raw.notification_pulse),
    SUBTLE(R.raw.notification_subtle),
}

/**
 * The message notification channel and its sound. A channel's sound can't change once it exists,
 * so choosing a sound replaces the channel with one of its own.
 */
object WorkspaceNotificationSoundController {
    private const val PREFERENCES = "workspace_notification_sound"
    private const val KEY_SOUND = "sound"
    private const val CHANNEL_PREFIX = "messages_"

    fun activate(context: Context, sound: WorkspaceNotificationSound) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString(KEY_SOUND, sound.name).commit()
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        manager.notificationChannels
            .filter { it.id.startsWith(CHANNEL_PREFIX) && it.id != channelId(sound) }
            .forEach { manager.deleteNotificationChannel(it.id) }
        val channel = NotificationChannel(channelId(sound), context.getString(R.string.notification_channel_messages), NotificationManager.IMPORTANCE_HIGH)
        val soundUri = Uri.parse("${ContentResolver.SCHEME_ANDROID_RESOURCE}://${context.packageName}/${sound.rawResource}")
        channel.setSound(soundUri, AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build())
        manager.createNotificationChannel(channel)
    }

    /** The sound chosen last, kept by [activate]; [WorkspaceNotificationSound.DEFAULT] before any. */
    fun selected(context: Context): WorkspaceNotificationSound {
        val name = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(KEY_SOUND, null)
        return WorkspaceNotificationSound.entries.firstOrNull { it.name == name } ?: WorkspaceNotificationSound.DEFAULT
    }

    /** The channel of the sound chosen last, made when it is missing: pushes are posted on it. */
    fun messagesChannelId(context: Context): String {
        val sound = selected(context)
        if (context.getSystemService(NotificationManager::class.java)?.getNotificationChannel(channelId(sound)) == null) activate(context, sound)
        return channelId(sound)
    }

    private fun channelId(sound: WorkspaceNotificationSound) = CHANNEL_PREFIX + sound.name.lowercase()
}
