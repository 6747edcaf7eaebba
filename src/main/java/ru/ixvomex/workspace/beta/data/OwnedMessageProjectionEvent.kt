package ru.ixvomex.workspace.beta.data

/**
 * A realtime change to messages, tagged with the account it came for and its place in the order
 * in which the repository emitted it.
 */
data class OwnedMessageProjectionEvent(
    val ownerKey: String,
    val sequence: Long,
    val event: MessageProjectionEvent,
)
