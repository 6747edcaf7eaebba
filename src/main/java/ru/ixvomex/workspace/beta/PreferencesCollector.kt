/*
 * Collector adapter that unwraps each owned preferences value and emits only its preferences
 * downstream, dropping the owner key; each emit suspends as long as the downstream emit does.
 */
package ru.ixvomex.workspace.beta

import kotlinx.coroutines.flow.FlowCollector
import ru.ixvomex.workspace.beta.data.WorkspaceUiPreferences

internal class PreferencesCollector(
    private val collector: FlowCollector<WorkspaceUiPreferences>
) : FlowCollector<OwnedWorkspaceUiPreferences> {
    override suspend fun emit(value: OwnedWorkspaceUiPreferences) {
        collector.emit(value.preferences)
    }
}
