package ru.ixvomex.workspace.beta.data

import kotlinx.serialization.Serializable

/**
 * A missing entries key decodes as an empty index; visible only within this file.
 */
@Serializable
private data class PersistedConversationIndex(
    val entries: List<PersistedConversationIndexEntry> = emptyList()
)
