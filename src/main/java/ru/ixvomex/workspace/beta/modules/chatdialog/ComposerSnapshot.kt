package ru.ixvomex.workspace.beta.modules.chatdialog

import ru.ixvomex.workspace.beta.data.remote.dto.MessageResponse

/**
 * copy() is shallow, so copies share the same attachments list.
 */
internal data class ComposerSnapshot(
    val revision: Long,
    val text: String,
    val attachments: List<SelectedLocalAttachment>,
    val editingMessage: MessageResponse?,
    val replySession: WorkspaceReplySession
)
