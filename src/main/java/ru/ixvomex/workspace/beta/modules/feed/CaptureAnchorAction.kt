/*
 * Wraps captureAnchorAndLoadOlder as a no-argument function object. It holds the list state, the
 * view model, the UI state and the three mutable anchor and pagination holders, and passes them to
 * that function unchanged on each invoke.
 */
package ru.ixvomex.workspace.beta.modules.feed

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal class CaptureAnchorAction(
    private val listState: LazyListState,
    private val feedViewModel: FeedViewModel,
    private val state: State<FeedUiState>,
    private val pendingAnchorUuid: MutableState<String?>,
    private val pendingAnchorOffset: MutableState<Int>,
    private val paginationArmed: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        captureAnchorAndLoadOlder(listState, feedViewModel, state, pendingAnchorUuid, pendingAnchorOffset, paginationArmed)
    }
}
