/*
 * Orders messages ascending by the value messageSortInstant derives from each message's createdAt,
 * comparing those values with compareValues.
 */
package ru.ixvomex.workspace.beta.modules.chatdialog

import ru.ixvomex.workspace.beta.data.remote.dto.MessageResponse

private class PreviousMessageComparator<T> : Comparator<MessageResponse> {
    override fun compare(a: MessageResponse, b: MessageResponse): Int {
        return compareValues(messageSortInstant(a.createdAt), messageSortInstant(b.createdAt))
    }
}
