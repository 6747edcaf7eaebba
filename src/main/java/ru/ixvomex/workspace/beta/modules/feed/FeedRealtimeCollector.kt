/*
 * Feeds owned message projection events into the view model one at a time, unpacking each into
 * owner key, sequence and event.
 */
package ru.ixvomex.workspace.beta.modules.feed

import kotlinx.coroutines.flow.FlowCollector
import ru.ixvomex.workspace.beta.data.OwnedMessageProjectionEvent

internal class FeedRealtimeCollector(
    private val viewModel: FeedViewModel,
) : FlowCollector<OwnedMessageProjectionEvent> {
    override suspend fun emit(value: OwnedMessageProjectionEvent) {
        // The view model ignores events of another owner or with a sequence not above the last one
        // applied.
        viewModel.applyRealtimeEvent(value.ownerKey, value.sequence, value.event)
    }
}
