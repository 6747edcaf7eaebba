package ru.ixvomex.workspace.beta.modules.chatdialog

import ru.ixvomex.workspace.beta.data.remote.dto.MessageResponse

/**
 * File-private; copy() is shallow, so copies share the same attachments list.
 */
private data class ComposerSnapshot(
    val revision: Long,
    val text: String,
    val attachments: List<SelectedLocalAttachment>,
    val editingMessage: MessageResponse?,
    val replySession: WorkspaceReplySession
)
