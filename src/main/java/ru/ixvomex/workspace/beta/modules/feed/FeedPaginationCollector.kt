/*
 * Collects first-visible-index values from a lazy list and decides when to call
 * captureAnchorAndLoadOlder. The paginationArmed flag must first be set by scrolling past index 3.
 * Only after that can a return to index 0 or 1 trigger the call, and only while hasMore is true
 * and loadingOlder is false.
 */
package ru.ixvomex.workspace.beta.modules.feed

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import kotlinx.coroutines.flow.FlowCollector

internal class FeedPaginationCollector(
    private val paginationArmed: MutableState<Boolean>,
    private val state: State<FeedUiState>,
    private val listState: LazyListState,
    private val feedViewModel: FeedViewModel,
    private val pendingAnchorUuid: MutableState<String?>,
    private val pendingAnchorOffset: MutableState<Int>,
) : FlowCollector<Int> {
    override suspend fun emit(firstVisibleIndex: Int) {
        // Beyond index 3 the collector only arms, so at index 5 it sets the flag and nothing
        // loads.
        if (firstVisibleIndex > 3) {
            setPaginationArmed(paginationArmed, true)
        } else if (!isPaginationArmed(paginationArmed)) {
            return
        } else if (firstVisibleIndex <= 1 && uiStateOf(state).hasMore && !uiStateOf(state).loadingOlder) {
            captureAnchorAndLoadOlder(
                listState,
                feedViewModel,
                state,
                pendingAnchorUuid,
                pendingAnchorOffset,
                paginationArmed,
            )
        }
    }
}
