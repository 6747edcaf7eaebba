package ru.ixvomex.workspace.beta.data.remote.dto

import kotlinx.serialization.Serializable
import ru.ixvomex.workspace.beta.modules.chatdialog.WorkspaceAttachment

/**
 * The body of a message and its files; for a call message, content is the call URL.
 */
@Serializable
data class MessagePayload(
    val content: String,
    val attachments: List<WorkspaceAttachment> = emptyList(),
)
