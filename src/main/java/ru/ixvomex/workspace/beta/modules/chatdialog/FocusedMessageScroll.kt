/*
 * Scrolls the chat list to the focused message once that message is loaded, then marks the
 * conversation as positioned and clears the focus.
 */
package ru.ixvomex.workspace.beta.modules.chatdialog

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.withFrameNanos

import ru.ixvomex.workspace.beta.data.remote.dto.MessageResponse

internal suspend fun scrollToFocusedMessage(
    messages: List<MessageResponse>,
    listState: LazyListState,
    historyTopItemOffset: Int,
    viewModel: ChatDialogViewModel,
    focusedMessageUuid: State<String?>,
    hasPositionedConversation: MutableState<Boolean>
) {
    val focusUuid = focusedMessageUuid.value ?: return
    val index = messages.indexOfFirst { it.uuid == focusUuid }
    // If no loaded message matches, nothing changes and the focus stays set.
    if (index < 0) return
    // Wait one frame so the list has laid out the current messages before scrolling.
    withFrameNanos { }
    // The list index is shifted by historyTopItemOffset: message 3 with an offset of 1 scrolls to
    // list item 4.
    listState.scrollToItem(index + historyTopItemOffset)
    hasPositionedConversation.value = true
    viewModel.clearMessageFocus()
}
