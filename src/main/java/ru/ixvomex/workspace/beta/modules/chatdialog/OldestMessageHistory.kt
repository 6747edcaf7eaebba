/*
 * Watches the first visible list index and, each time it changes to 2 or less, requests older
 * messages. Only when the view model's call returns true is the current viewport stored as a
 * pending anchor, tagged with the uuid of the oldest message at that moment.
 */
package ru.ixvomex.workspace.beta.modules.chatdialog

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshotFlow

import kotlinx.coroutines.flow.distinctUntilChanged

internal suspend fun collectOldestMessageHistory(
    listState: LazyListState,
    viewModel: ChatDialogViewModel,
    currentOldestMessageUuid: State<String?>,
    pendingHistoryViewportAnchor: MutableState<HistoryViewportAnchor?>
) {
    // Because of distinctUntilChanged, staying at the same index sends no second request.
    snapshotFlow { listState.firstVisibleItemIndex }
        .distinctUntilChanged()
        .collect { firstVisibleIndex ->
            // Near the top of the list: request older history and remember the viewport position.
            if (firstVisibleIndex <= 2 && viewModel.loadOlderMessages()) {
                captureAndStoreHistoryViewportAnchor(
                    listState = listState,
                    pendingHistoryViewportAnchor = pendingHistoryViewportAnchor,
                    currentOldestMessageUuid = currentOldestMessageUuid.value
                )
            }
        }
}
