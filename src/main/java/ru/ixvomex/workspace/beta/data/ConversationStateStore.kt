/*
 * Keeps each account's conversation states as JSON in TinkSealedValues, next to a per-account
 * index that lists one summary entry per stored conversation. A write stores the state and then
 * replaces that conversation's index entry. An empty state goes to remove instead, which deletes
 * both the state and its entry. Each operation runs inside io, so the read-modify-write of the
 * index never interleaves within one instance. Every name begins with
 * workspaceStorageKey(ownerKey) and "/", and that is the prefix clearAccount deletes.
 */
package ru.ixvomex.workspace.beta.data

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

/**
 * Per account, the state of each conversation (drafts, outbox) by a key that its caller chooses,
 * and an index of the conversations that have one.
 */
interface ConversationStateStore {
    suspend fun read(ownerKey: String, conversationKey: String): PersistedConversationState?

    /** An empty state (see [PersistedConversationState.isEmpty]) removes the conversation. */
    suspend fun write(ownerKey: String, conversationKey: String, state: PersistedConversationState)

    suspend fun remove(ownerKey: String, conversationKey: String)

    /** The account's stored conversations, the most recently changed first. */
    suspend fun index(ownerKey: String): List<PersistedConversationIndexEntry>

    suspend fun clearAccount(accountId: String)
}

/** [ConversationStateStore] encrypted with Tink in SharedPreferences; it survives restarts. */
class TinkConversationStateStore(context: Context) : ConversationStateStore {
    private val values = TinkSealedValues(context, "workspace_conversation_state")
    private val mutex = Mutex()
    private val json = Json { ignoreUnknownKeys = true }

    override suspend fun read(ownerKey: String, conversationKey: String): PersistedConversationState? = io {
        values.get(stateName(ownerKey, conversationKey))?.let {
            // A stored value that fails to decode reads as null rather than throwing.
            runCatching { json.decodeFromString(PersistedConversationState.serializer(), it) }.getOrNull()
        }
    }

    override suspend fun write(ownerKey: String, conversationKey: String, state: PersistedConversationState) {
        // This check sits outside io because remove takes the same mutex itself, and a coroutine
        // Mutex is not reentrant.
        if (state.isEmpty()) return remove(ownerKey, conversationKey)
        io {
            values.put(stateName(ownerKey, conversationKey), json.encodeToString(PersistedConversationState.serializer(), state))
            // hasDraft is true when the draft differs from a default PersistedComposerDraft().
            // outboxCount is the number of outbox entries.
            val entry = PersistedConversationIndexEntry(
                conversationKey = conversationKey,
                streamUuid = state.streamUuid,
                topicUuid = state.topicUuid,
                chatName = state.chatName,
                topicName = state.topicName,
                isDirectMessages = state.isDirectMessages,
                hasDraft = state.draft != PersistedComposerDraft(),
                outboxCount = state.outbox.size,
                draftSyncStatus = state.draftSyncStatus,
                updatedAtMillis = state.updatedAtMillis,
            )
            // Dropping the old entry for this key before appending keeps one entry per
            // conversation. Order here does not matter, because index() sorts the entries.
            writeIndex(ownerKey, readIndex(ownerKey).filterNot { it.conversationKey == conversationKey } + entry)
        }
    }

    override suspend fun remove(ownerKey: String, conversationKey: String) = io {
        values.remove(stateName(ownerKey, conversationKey))
        writeIndex(ownerKey, readIndex(ownerKey).filterNot { it.conversationKey == conversationKey })
    }

    override suspend fun index(ownerKey: String): List<PersistedConversationIndexEntry> = io {
        // With updatedAtMillis values of 5 and 9, the 9 entry comes first. The sort is stable, so
        // equal times keep their stored order.
        readIndex(ownerKey).sortedByDescending { it.updatedAtMillis }
    }

    override suspend fun clearAccount(accountId: String) = io {
        // The trailing "/" limits the match to names under this account's prefix, covering both
        // its states and its index.
        values.removeWithPrefix("${workspaceStorageKey(accountId)}/")
    }

    private fun readIndex(ownerKey: String) = decodeConversationIndex(values.get(indexName(ownerKey)))

    private fun writeIndex(ownerKey: String, entries: List<PersistedConversationIndexEntry>) {
        values.put(indexName(ownerKey), encodeConversationIndex(entries))
    }

    private fun stateName(ownerKey: String, conversationKey: String) =
        "${workspaceStorageKey(ownerKey)}/conversation/${workspaceStorageKey(conversationKey)}"

    private fun indexName(ownerKey: String) = "${workspaceStorageKey(ownerKey)}/index"

    /**
     * The lock is held across the switch to Dispatchers.IO. Because block does not suspend, it
     * runs from start to finish under the lock.
     */
    private suspend fun <T> io(block: () -> T): T = mutex.withLock { withContext(Dispatchers.IO) { block() } }
}
