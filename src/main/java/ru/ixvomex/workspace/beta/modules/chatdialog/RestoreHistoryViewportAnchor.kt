/*
 * Puts a saved anchor message back at its earlier offset from the viewport top after older
 * messages are added. It jumps to the anchor's item, runs two frame-delayed corrections, then
 * clears the anchor.
 */
package ru.ixvomex.workspace.beta.modules.chatdialog

import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.withFrameNanos

import ru.ixvomex.workspace.beta.data.remote.dto.MessageResponse

internal suspend fun restoreHistoryViewportAnchor(
    messages: List<MessageResponse>,
    listState: LazyListState,
    historyTopItemOffset: Int,
    pendingHistoryViewportAnchor: MutableState<HistoryViewportAnchor?>,
    loadingOlderMessages: State<Boolean>,
) {
    // With no anchor pending, or while older messages still load, the anchor stays for a later
    // call.
    val anchor = pendingHistoryViewportAnchor.value ?: return
    if (loadingOlderMessages.value) return
    val messageIndex = messages.indexOfFirst { it.uuid == anchor.messageUuid }
    // An anchor whose message is no longer in the list is dropped.
    if (messageIndex < 0) {
        pendingHistoryViewportAnchor.value = null
        return
    }

    // After a frame, nudges the list so the anchor item sits at its saved offset again.
    suspend fun restoreVisibleAnchorOffset() {
        withFrameNanos { }
        val layoutInfo = listState.layoutInfo
        val anchorInfo = layoutInfo.visibleItemsInfo.firstOrNull { it.key == anchor.messageUuid } ?: return
        val currentOffsetFromViewportStart = anchorInfo.offset - layoutInfo.viewportStartOffset
        val correction = historyViewportCorrection(
            currentOffsetFromViewportStart = currentOffsetFromViewportStart,
            targetOffsetFromViewportStart = anchor.offsetFromViewportStart,
        )
        if (correction != 0) {
            listState.scrollBy(correction.toFloat())
        }
    }

    // Waits one frame so the list can lay out the new items first.
    withFrameNanos { }
    // For example, message index 5 with historyTopItemOffset 1 becomes list item 6.
    listState.scrollToItem(
        index = historyTopItemOffset + messageIndex,
        scrollOffset = -anchor.offsetFromViewportStart,
    )
    // Each pass waits a frame and only scrolls when the anchor is visible and off target.
    repeat(2) { restoreVisibleAnchorOffset() }

    pendingHistoryViewportAnchor.value = null
}
