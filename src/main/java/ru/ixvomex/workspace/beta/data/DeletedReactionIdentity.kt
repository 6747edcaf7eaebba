package ru.ixvomex.workspace.beta.data

/**
 * Equality compares both fields, so the same target with a different firstDeletion
 * counts as distinct.
 */
internal data class DeletedReactionIdentity(
    val target: ReactionTarget?,
    val firstDeletion: Boolean,
)
