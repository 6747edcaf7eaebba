/*
 * Holds an unsent composer draft for serialization; absent fields decode to empty text, no quoted
 * message and no attachments.
 */
package ru.ixvomex.workspace.beta.data

import kotlinx.serialization.Serializable

@Serializable
data class PersistedComposerDraft(
    val text: String = "",
    val replySession: PersistedWorkspaceReplySession = PersistedWorkspaceReplySession(),
    val quotedMessageUuid: String? = null,
    val attachments: List<PersistedAttachment> = emptyList()
)
