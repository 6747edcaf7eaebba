package ru.ixvomex.workspace.beta.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Each collect collects upstream anew through a fresh BaseUrlsFlowCollector; collectors never share
 * a collector instance.
 */
class BaseUrlsFlow(
    private val upstream: Flow<Preferences>,
    private val repository: ApiKeyRepository
) : Flow<List<String>> {
    override suspend fun collect(collector: FlowCollector<List<String>>) {
        upstream.collect(BaseUrlsFlowCollector(collector, repository))
    }
}
