package ru.ixvomex.workspace.beta.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One topic of a stream. Missing flags decode as false and a missing count as 0.
 */
@Serializable
data class TopicsResponseData(
    val uuid: String,
    @SerialName("stream_uuid")
    val streamUuid: String,
    val name: String,
    @SerialName("is_default")
    val isDefault: Boolean = false,
    @SerialName("is_done")
    val isDone: Boolean = false,
    @SerialName("unread_count")
    val unreadCount: Int = 0,
    @SerialName("last_message")
    val lastMessage: MessageResponse? = null,
)
