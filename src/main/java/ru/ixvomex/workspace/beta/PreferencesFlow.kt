/*
 * Flow of plain preferences derived from the owned source: each collect call starts a fresh
 * collection of the source and passes every value through a PreferencesCollector.
 */
package ru.ixvomex.workspace.beta

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import ru.ixvomex.workspace.beta.data.WorkspaceUiPreferences

internal class PreferencesFlow(
    private val source: Flow<OwnedWorkspaceUiPreferences>
) : Flow<WorkspaceUiPreferences> {
    override suspend fun collect(collector: FlowCollector<WorkspaceUiPreferences>) {
        source.collect(PreferencesCollector(collector))
    }
}
