package ru.ixvomex.workspace.beta.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class MappedFlow3(
    private val upstream: Flow<Preferences>,
    private val repository: ApiKeyRepository
) : Flow<WorkspaceAccount?> {
    /**
     * Each collect wraps the given collector in a fresh MappedFlow3Collector and collects upstream
     * again from the start.
     */
    override suspend fun collect(collector: FlowCollector<WorkspaceAccount?>) {
        upstream.collect(MappedFlow3Collector(collector, repository))
    }
}
