/*
 * Exposes owner keys from owned preferences: every collection collects the source once through an
 * OwnerKeyCollector wrapper.
 */
package ru.ixvomex.workspace.beta

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class OwnerKeyFlow(
    private val source: Flow<OwnedWorkspaceUiPreferences>
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        source.collect(OwnerKeyCollector(collector))
    }
}
