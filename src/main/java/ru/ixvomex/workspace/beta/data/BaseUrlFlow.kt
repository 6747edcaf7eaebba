package ru.ixvomex.workspace.beta.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Each collect starts a fresh upstream collection through a new BaseUrlFlowCollector, so
 * subscribers stay independent.
 */
class BaseUrlFlow(
    private val upstream: Flow<Preferences>,
    private val repository: ApiKeyRepository
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        upstream.collect(BaseUrlFlowCollector(collector, repository))
    }
}
