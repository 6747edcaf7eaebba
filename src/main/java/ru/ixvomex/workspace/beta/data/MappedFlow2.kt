/*
 * A cold String flow: every collect collects the preferences upstream from the start through its
 * own MappedFlow2Collector, sharing only the repository.
 */
package ru.ixvomex.workspace.beta.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class MappedFlow2(
    private val upstream: Flow<Preferences>,
    private val repository: ApiKeyRepository
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(MappedFlow2Collector(collector, repository))
    }
}
