/*
 * Sorts messages ascending by the instant messageSortInstant derives from createdAt, and
 * compareValues places null instants first.
 */
package ru.ixvomex.workspace.beta.modules.chatdialog

import ru.ixvomex.workspace.beta.data.remote.dto.MessageResponse

internal class MessageSortComparator : Comparator<MessageResponse> {
    override fun compare(
        a: MessageResponse,
        b: MessageResponse
    ): Int {
        val instantA = messageSortInstant(a.createdAt)
        val instantB = messageSortInstant(b.createdAt)
        return compareValues(instantA, instantB)
    }
}
