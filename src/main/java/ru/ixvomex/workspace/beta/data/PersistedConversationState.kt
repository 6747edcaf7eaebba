package ru.ixvomex.workspace.beta.data

import kotlinx.serialization.Serializable

/**
 * What is kept of one conversation between app runs: which chat and topic it is, the composer
 * draft with its sync state against the server's copy, and the messages still waiting to be sent.
 * Every field but the stream has a default, so older stored states still decode.
 */
@Serializable
data class PersistedConversationState(
    val streamUuid: String,
    val topicUuid: String? = null,
    val chatName: String = "",
    val topicName: String? = null,
    val isDirectMessages: Boolean = false,
    val draft: PersistedComposerDraft = PersistedComposerDraft(),
    val draftSyncStatus: PersistedDraftSyncStatus = PersistedDraftSyncStatus.LOCAL,
    val serverDraftUuid: String? = null,
    val serverEntityTag: String? = null,
    val draftConflict: PersistedDraftConflict? = null,
    val outbox: List<PersistedOutboxEntry> = emptyList(),
    val windowMode: ConversationWindowMode = ConversationWindowMode.LATEST,
    val updatedAtMillis: Long = 0L,
) {
    /** Nothing worth keeping: no draft text, attachment, quote or reply, no server draft, no outbox. */
    fun isEmpty(): Boolean = draft == PersistedComposerDraft() && serverDraftUuid == null && outbox.isEmpty()
}

/** A message that was sent from this device and is not yet confirmed by the server. */
@Serializable
data class PersistedOutboxEntry(
    val localMessageUuid: String,
    val text: String,
    val attachments: List<PersistedAttachment> = emptyList(),
    val quotedMessageUuid: String? = null,
    val createdAtMillis: Long,
    val attemptCount: Int = 0,
)

/** The reply tabs of a composer: the quoted messages or fragments, each with its answer. */
@Serializable
data class PersistedWorkspaceReplySession(
    val tabs: List<PersistedWorkspaceReplyTab> = emptyList(),
    val activeTabIndex: Int = 0,
)

@Serializable
data class PersistedWorkspaceReplyTab(
    val messageUuid: String,
    val quotedMarkdown: String,
    val answer: String = "",
)

/** One line of an account's list of stored conversations, enough to list drafts without reading them. */
@Serializable
data class PersistedConversationIndexEntry(
    val conversationKey: String,
    val streamUuid: String,
    val topicUuid: String? = null,
    val chatName: String = "",
    val topicName: String? = null,
    val isDirectMessages: Boolean = false,
    val hasDraft: Boolean = false,
    val outboxCount: Int = 0,
    val draftSyncStatus: PersistedDraftSyncStatus = PersistedDraftSyncStatus.LOCAL,
    val updatedAtMillis: Long = 0L,
)
