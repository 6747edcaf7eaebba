package ru.ixvomex.workspace.beta.data

/**
 * File-private. Equality compares both fields, so the same target with a different firstDeletion
 * counts as distinct.
 */
private data class DeletedReactionIdentity(
    val target: ReactionTarget?,
    val firstDeletion: Boolean,
)
