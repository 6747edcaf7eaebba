/*
 * Maps each preferences snapshot from upstream to a refresh token or null, running a new
 * RefreshTokenFlowCollector for every collect call.
 */
package ru.ixvomex.workspace.beta.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

internal class RefreshTokenFlow(
    private val upstream: Flow<Preferences>,
    private val repository: ApiKeyRepository,
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        upstream.collect(RefreshTokenFlowCollector(collector, repository))
    }
}
