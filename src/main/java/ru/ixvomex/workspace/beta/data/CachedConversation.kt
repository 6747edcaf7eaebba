package ru.ixvomex.workspace.beta.data

import ru.ixvomex.workspace.beta.data.remote.dto.MessageResponse

/**
 * Internal, so only this module can create or read it.
 */
internal data class CachedConversation(
    val streamUuid: String,
    val topicUuid: String,
    val messages: List<MessageResponse>,
    val sourceFirstMessageUuid: String,
    val sourceLastMessageUuid: String,
    val newestMessageMillis: Long,
)
