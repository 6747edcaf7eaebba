package ru.ixvomex.workspace.beta.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One message. createdAt is an ISO-8601 offset date-time string. reactions maps each emoji to its
 * count, and reactionUsers maps each emoji to the UUIDs of the users who reacted with it.
 */
@Serializable
data class MessageResponse(
    val uuid: String,
    @SerialName("created_at")
    val createdAt: String,
    @SerialName("stream_uuid")
    val streamUuid: String,
    @SerialName("topic_uuid")
    val topicUuid: String,
    @SerialName("author_uuid")
    val authorUuid: String,
    @SerialName("is_own")
    val isOwn: Boolean = false,
    val read: Boolean = false,
    val payload: MessagePayload,
    val reactions: Map<String, Int> = emptyMap(),
    @SerialName("reaction_users")
    val reactionUsers: Map<String, List<String>> = emptyMap(),
)
