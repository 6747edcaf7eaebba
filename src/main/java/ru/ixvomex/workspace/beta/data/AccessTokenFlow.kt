package ru.ixvomex.workspace.beta.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Each collect collects upstream again through a new AccessTokenFlowCollector, so every subscriber
 * triggers its own token reads.
 */
class AccessTokenFlow(
    private val upstream: Flow<Preferences>,
    private val repository: ApiKeyRepository
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        upstream.collect(AccessTokenFlowCollector(collector, repository))
    }
}
