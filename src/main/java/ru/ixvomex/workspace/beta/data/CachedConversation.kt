package ru.ixvomex.workspace.beta.data

import ru.ixvomex.workspace.beta.data.remote.dto.MessageResponse

/**
 * Private, so only code in this file can create or read it.
 */
private data class CachedConversation(
    val streamUuid: String,
    val topicUuid: String,
    val messages: List<MessageResponse>,
    val sourceFirstMessageUuid: String,
    val sourceLastMessageUuid: String,
    val newestMessageMillis: Long,
)
