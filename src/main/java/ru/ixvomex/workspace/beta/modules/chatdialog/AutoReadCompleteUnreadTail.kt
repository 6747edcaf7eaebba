package ru.ixvomex.workspace.beta.modules.chatdialog

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.flow.distinctUntilChanged

import ru.ixvomex.workspace.beta.data.remote.dto.MessageResponse

internal suspend fun autoReadCompleteUnreadTail(
    viewModel: ChatDialogViewModel,
    loadedUnreadMessages: List<MessageResponse>,
    userScrollSeen: MutableState<Boolean>,
    isScreenResumed: MutableState<Boolean>,
    hasNewerMessages: State<Boolean>,
    loadingNewerMessages: State<Boolean>,
    listState: LazyListState,
    historyTopItemOffset: Int,
    messages: List<MessageResponse>,
    topicUnreadCount: State<Int>
) {
    // Auto-read runs only before any user drag, while resumed, with no newer page pending or
    // loading, and with loaded unread messages. These are checked once at launch.
    if (
        readUserScrollSeen(userScrollSeen) ||
        !readScreenResumed(isScreenResumed) ||
        readHasNewerMessages(hasNewerMessages) ||
        readLoadingNewerMessages(loadingNewerMessages) ||
        loadedUnreadMessages.isEmpty()
    ) return
    snapshotFlow {
        val layoutInfo = listState.layoutInfo
        var visibleUnreadUuids = mutableListOf<String>()
        var lastMessageFullyVisible = false
        for (item in layoutInfo.visibleItemsInfo) {
            // historyIndex is also used below to recognise the last loaded message.
            val historyIndex = item.index - historyTopItemOffset
            val message = messages.getOrNull(historyIndex) ?: continue
            val visibleStart = maxOf(item.offset, layoutInfo.viewportStartOffset)
            val visibleEnd = minOf(
                item.offset + item.size,
                layoutInfo.viewportEndOffset
            )
            val visibleSize = (visibleEnd - visibleStart).coerceAtLeast(0)
            // A foreign unread message counts as seen once at least half of it is on screen
            if (!message.read && !message.isOwn && visibleSize * 2 >= item.size) {
                visibleUnreadUuids.add(message.uuid)
            }
            // The tail counts as reached only when the last loaded message is fully on screen, not
            // just half.
            if (historyIndex == messages.lastIndex && visibleSize >= item.size) {
                lastMessageFullyVisible = true
            }
        }
        CompleteUnreadTailSnapshot(
            visibleUnreadUuids = visibleUnreadUuids,
            lastMessageFullyVisible = lastMessageFullyVisible
        )
    }
        .distinctUntilChanged()
        .collect { snapshot ->
            if (
                shouldAutoReadCompleteUnreadTail(
                    userScrollSeen = readUserScrollSeen(userScrollSeen),
                    isScreenResumed = readScreenResumed(isScreenResumed),
                    hasExplicitMessageRoute = viewModel.hasExplicitMessageRoute,
                    hasNewerMessages = readHasNewerMessages(hasNewerMessages),
                    loadingNewerMessages = readLoadingNewerMessages(loadingNewerMessages),
                    loadedUnreadSize = loadedUnreadMessages.size,
                    topicUnreadCount = readTopicUnreadCount(topicUnreadCount),
                    visibleUnreadCount = snapshot.visibleUnreadUuids.size,
                    lastMessageFullyVisible = snapshot.lastMessageFullyVisible
                )
            ) {
                // The gate flags are read again on each emission because they may change after
                // launch. The decision also weighs the explicit route and the unread counts.
                viewModel.markVisibleMessagesRead(snapshot.visibleUnreadUuids)
            }
        }
}
