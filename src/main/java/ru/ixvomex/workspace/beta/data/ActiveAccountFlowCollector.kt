/*
 * Forwards, once per preferences snapshot, the active account the repository derives from that
 * snapshot; no filtering or deduplication happens here.
 */
package ru.ixvomex.workspace.beta.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class ActiveAccountFlowCollector(
    private val downstream: FlowCollector<WorkspaceAccount?>,
    private val repository: ApiKeyRepository
) : FlowCollector<Preferences> {
    override suspend fun emit(
        value: Preferences
    ) {
        val account = repository.activeAccount(value)
        downstream.emit(account)
    }
}
