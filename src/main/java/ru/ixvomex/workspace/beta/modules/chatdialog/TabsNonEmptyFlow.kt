/*
 * Exposes a session flow as a flow of tabs-present flags, with each collect call starting its own
 * upstream collection.
 */
package ru.ixvomex.workspace.beta.modules.chatdialog

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class TabsNonEmptyFlow(
    private val upstream: Flow<WorkspaceReplySession>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Suspends until the upstream collection finishes.
        upstream.collect(TabsNonEmptyCollector(collector))
    }
}
