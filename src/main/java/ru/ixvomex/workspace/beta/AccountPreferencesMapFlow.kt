/*
 * Each collection of this cold flow collects the upstream preferences flow through
 * AccountPreferencesMapCollector. Every preferences value therefore arrives downstream tagged with
 * the account id.
 */
package ru.ixvomex.workspace.beta

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import ru.ixvomex.workspace.beta.data.WorkspaceUiPreferences

internal class AccountPreferencesMapFlow(
    private val upstream: Flow<WorkspaceUiPreferences>,
    private val accountId: String,
) : Flow<OwnedWorkspaceUiPreferences> {
    override suspend fun collect(collector: FlowCollector<OwnedWorkspaceUiPreferences>) {
        upstream.collect(AccountPreferencesMapCollector(collector, accountId))
    }
}
