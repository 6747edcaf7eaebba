package ru.ixvomex.workspace.beta.modules.chatdialog

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.State
import kotlinx.coroutines.delay

internal suspend fun scrollToLastMessage(
    lastMessageListIndex: Int,
    listState: LazyListState,
    reactionCountOverrides: State<Map<String, Map<String, Int>>>,
) {
    // Does nothing until some reaction count override exists. A negative index means there is no
    // last message to scroll to.
    if (reactionCountOverrides.value.isEmpty() || lastMessageListIndex < 0) return
    val lastVisibleIndex = listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index
    // Only follow the bottom when the last message is already in view or nothing is laid out yet.
    if (lastVisibleIndex != null && lastVisibleIndex < lastMessageListIndex) return
    delay(32L)
    listState.scrollToItem(lastMessageListIndex)
}
