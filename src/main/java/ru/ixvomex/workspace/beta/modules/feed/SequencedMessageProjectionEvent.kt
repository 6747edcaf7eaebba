/*
 * Pairs a projection event with its sequence number, as kept in the load journal for replay.
 */
package ru.ixvomex.workspace.beta.modules.feed

import ru.ixvomex.workspace.beta.data.MessageProjectionEvent

data class SequencedMessageProjectionEvent(
    val sequence: Long,
    val event: MessageProjectionEvent,
)
