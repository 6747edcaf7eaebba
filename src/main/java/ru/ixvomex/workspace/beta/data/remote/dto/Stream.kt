package ru.ixvomex.workspace.beta.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One messenger stream (a channel or a direct chat). Optional keys decode to their defaults, so a
 * stream without topics or messages still decodes.
 */
@Serializable
data class Stream(
    val uuid: String,
    val name: String,
    val description: String = "",
    @SerialName("default_topic_uuid")
    val defaultTopicUuid: String? = null,
    @SerialName("is_archived")
    val isArchived: Boolean = false,
    @SerialName("last_message")
    val lastMessage: MessageResponse? = null,
    /** True for a direct chat with one user (created with direct_user_uuid). */
    @SerialName("is_direct")
    val isDirect: Boolean = false,
    /** The own user's notification mode for the stream ("all", "muted", ...), when the server tells it. */
    @SerialName("notification_mode")
    val notificationMode: String? = null,
)
