/*
 * Adapts a downstream collector so each incoming owned preferences value is forwarded as just its
 * owner key.
 */
package ru.ixvomex.workspace.beta

import kotlinx.coroutines.flow.FlowCollector

internal class OwnerKeyCollector(
    private val collector: FlowCollector<String?>
) : FlowCollector<OwnedWorkspaceUiPreferences> {
    override suspend fun emit(value: OwnedWorkspaceUiPreferences) {
        collector.emit(value.ownerKey)
    }
}
