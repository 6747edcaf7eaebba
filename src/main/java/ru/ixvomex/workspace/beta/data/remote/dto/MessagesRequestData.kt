package ru.ixvomex.workspace.beta.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Flat on purpose: it is turned into query parameters by Properties.encodeToStringMap, which
 * leaves null values out.
 */
@Serializable
data class MessagesRequestData(
    @SerialName("stream_uuid")
    val streamUuid: String,
    @SerialName("topic_uuid")
    val topicUuid: String? = null,
    val limit: Int,
    val anchor: String? = null,
    @SerialName("sort")
    val sortDirection: MessageSortDirection,
)
