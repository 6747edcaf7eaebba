/*
 * Watches the index of the last visible list item and asks the view model for newer messages each
 * time that index changes to a value near the end.
 */
package ru.ixvomex.workspace.beta.modules.chatdialog

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.snapshotFlow

import kotlinx.coroutines.flow.distinctUntilChanged

internal suspend fun collectNewestMessageLoads(
    listState: LazyListState,
    lastMessageListIndex: Int,
    viewModel: ChatDialogViewModel
) {
    snapshotFlow {
        // This is null when no item is visible, and such emissions are ignored.
        listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index
    }
        .distinctUntilChanged()
        .collect { lastVisibleIndex ->
            // Near the end of the list: request newer messages.
            if (lastVisibleIndex != null && lastVisibleIndex >= lastMessageListIndex - 2) {
                // With lastMessageListIndex 20, any last visible index of 18 or more requests a
                // load.
                viewModel.loadNewerMessages()
            }
        }
}
