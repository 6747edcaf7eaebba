/*
 * Scrolls to the last message only when the list is already near the bottom.
 */
package ru.ixvomex.workspace.beta.modules.chatdialog

import androidx.compose.foundation.lazy.LazyListState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ScrollToLastMessageIfNeeded(
    private val listState: LazyListState,
    private val lastMessageListIndex: Int,
    private val scope: CoroutineScope,
) : () -> Unit {
    override fun invoke() {
        val lastVisible = listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index
        // With lastMessageListIndex 10, last visible index 8 skips the scroll, but 9 scrolls.
        if (lastVisible != null && lastVisible < lastMessageListIndex - 1) return
        scope.launch { listState.scrollToItem(lastMessageListIndex, 0) }
    }
}
