/*
 * Converts the conversation index between a list of entries and a JSON string, wrapping the list
 * in a private object under an "entries" key.
 */
package ru.ixvomex.workspace.beta.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
private data class PersistedConversationIndex(
    val entries: List<PersistedConversationIndexEntry> = emptyList()
)

/**
 * Unknown keys are skipped, so stored JSON with extra fields still decodes instead of failing.
 */
private val conversationIndexJson = Json { ignoreUnknownKeys = true }

internal fun encodeConversationIndex(entries: List<PersistedConversationIndexEntry>): String =
    conversationIndexJson.encodeToString(PersistedConversationIndex.serializer(), PersistedConversationIndex(entries))

/** An unreadable index reads as empty. */
internal fun decodeConversationIndex(raw: String?): List<PersistedConversationIndexEntry> = raw
    ?.let { runCatching { conversationIndexJson.decodeFromString(PersistedConversationIndex.serializer(), it) }.getOrNull() }
    ?.entries
    .orEmpty()
