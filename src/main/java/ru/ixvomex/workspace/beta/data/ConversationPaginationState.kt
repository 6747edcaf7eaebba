package ru.ixvomex.workspace.beta.data

import kotlinx.serialization.Serializable

/**
 * How far a conversation's loaded messages reach: whether older or newer pages remain on the
 * server, and which window they show. Every field has a default, so stored states missing keys
 * still decode.
 */
@Serializable
data class ConversationPaginationState(
    val hasOlderMessages: Boolean = false,
    val hasNewerMessages: Boolean = false,
    val windowMode: ConversationWindowMode = ConversationWindowMode.LATEST,
)
