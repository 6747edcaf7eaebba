package ru.ixvomex.workspace.beta

import kotlinx.serialization.Serializable

/**
 * The type-safe routes of the chat graph. Objects carry no arguments; the data classes carry what
 * their screen needs to open without another lookup.
 */
@Serializable
sealed interface ChatFlow {
    @Serializable data object Activity : ChatFlow
    @Serializable data object ChatList : ChatFlow
    @Serializable data object Inbox : ChatFlow
    @Serializable data object Feed : ChatFlow
    @Serializable data object Starred : ChatFlow
    @Serializable data object Pinned : ChatFlow
    @Serializable data object Mentions : ChatFlow
    @Serializable data object Drafts : ChatFlow
    @Serializable data object FolderDisplay : ChatFlow

    @Serializable
    data class StreamFeed(val streamUuid: String, val streamName: String) : ChatFlow

    /** A conversation: chatId is the stream uuid, topicUuid the topic opened in it. */
    @Serializable
    data class ChatDialog(
        val title: String,
        val chatId: String,
        val topicName: String?,
        val topicUuid: String?,
        val isDirectMessages: Boolean,
        val userId: String?,
        val focusProviderMessageId: Int? = null,
        val focusMessageUuid: String? = null,
        val beginForwardMessageUuid: String? = null,
        val draftStorageSlot: String? = null,
    ) : ChatFlow

    @Serializable
    data class ChatTopic(val channelName: String, val channelId: String) : ChatFlow

    @Serializable
    data class ChatUserInfo(val userName: String, val userId: String, val avatarUrl: String?, val email: String?) : ChatFlow

    @Serializable
    data class ChannelInfo(val channelId: String) : ChatFlow
}
