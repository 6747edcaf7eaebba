/*
 * Closed set of message change events: a whole message to insert or replace, a deletion by UUID,
 * or several UUIDs marked read.
 */
package ru.ixvomex.workspace.beta.data

import ru.ixvomex.workspace.beta.data.remote.dto.MessageResponse

sealed interface MessageProjectionEvent {
    data class Upsert(val message: MessageResponse) : MessageProjectionEvent
    data class Deleted(val messageUuid: String) : MessageProjectionEvent
    data class Read(val messageUuids: List<String>) : MessageProjectionEvent
}
