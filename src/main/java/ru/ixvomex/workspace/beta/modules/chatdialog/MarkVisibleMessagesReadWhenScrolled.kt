package ru.ixvomex.workspace.beta.modules.chatdialog

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.flow.distinctUntilChanged

import ru.ixvomex.workspace.beta.data.remote.dto.MessageResponse

internal suspend fun markVisibleMessagesReadWhenScrolled(
    viewModel: ChatDialogViewModel,
    userScrollSeen: MutableState<Boolean>,
    listState: LazyListState,
    historyTopItemOffset: Int,
    messages: List<MessageResponse>
) {
    // Reading waits for a user drag. This is checked once at launch, so a later drag does not
    // start collection.
    if (!readUserScrollSeen(userScrollSeen)) return
    snapshotFlow {
        val layoutInfo = listState.layoutInfo
        layoutInfo.visibleItemsInfo.mapNotNull { item ->
            val message = messages.getOrNull(item.index - historyTopItemOffset)
            if (message == null) {
                return@mapNotNull null
            }
            val visibleStart = maxOf(item.offset, layoutInfo.viewportStartOffset)
            val visibleEnd = minOf(
                item.offset + item.size,
                layoutInfo.viewportEndOffset
            )
            // Clipped to the viewport: offset -40, size 100, viewport starting at 0 gives 60
            // visible, enough to count.
            val visibleSize = (visibleEnd - visibleStart).coerceAtLeast(0)
            val uuid = message.uuid
            // A foreign unread message counts as seen once at least half of it is on screen
            when {
                message.read || message.isOwn -> null
                visibleSize * 2 < item.size -> null
                else -> uuid
            }
        }
    }
        .distinctUntilChanged()
        .collect { visibleUuids ->
            viewModel.markVisibleMessagesRead(visibleUuids)
        }
}
