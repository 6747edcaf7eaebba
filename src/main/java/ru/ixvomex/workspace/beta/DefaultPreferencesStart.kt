/*
 * Emits one entry with a null owner and default WorkspaceUiPreferences, which PreferencesFlatMap
 * places ahead of an account's stored preferences.
 */
package ru.ixvomex.workspace.beta

import kotlinx.coroutines.flow.FlowCollector
import ru.ixvomex.workspace.beta.data.WorkspaceUiPreferences

internal object DefaultPreferencesStart {
    suspend fun emitTo(collector: FlowCollector<OwnedWorkspaceUiPreferences>) {
        collector.emit(
            OwnedWorkspaceUiPreferences(
                ownerKey = null,
                preferences = WorkspaceUiPreferences(),
            ),
        )
    }
}
