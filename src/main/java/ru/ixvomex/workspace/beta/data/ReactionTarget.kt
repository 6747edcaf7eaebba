package ru.ixvomex.workspace.beta.data

/**
 * Equality covers both fields, so one instance identifies one emoji on one message.
 */
private data class ReactionTarget(
    val messageUuid: String,
    val emojiName: String,
)
