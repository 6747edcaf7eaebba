/*
 * Maps each incoming session to a Boolean that tells whether its tabs hold any entries.
 */
package ru.ixvomex.workspace.beta.modules.chatdialog

import kotlinx.coroutines.flow.FlowCollector

class TabsNonEmptyCollector(
    private val downstream: FlowCollector<Boolean>,
) : FlowCollector<WorkspaceReplySession> {
    override suspend fun emit(value: WorkspaceReplySession) {
        // Emits once per session, including repeats of the same value.
        downstream.emit(value.tabs.isNotEmpty())
    }
}
