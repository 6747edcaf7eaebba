package ru.ixvomex.workspace.beta.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ActiveAccountFlow(
    private val upstream: Flow<Preferences>,
    private val repository: ApiKeyRepository
) : Flow<WorkspaceAccount?> {
    /**
     * Each collect wraps the given collector in a fresh ActiveAccountFlowCollector and collects upstream
     * again from the start.
     */
    override suspend fun collect(collector: FlowCollector<WorkspaceAccount?>) {
        upstream.collect(ActiveAccountFlowCollector(collector, repository))
    }
}
