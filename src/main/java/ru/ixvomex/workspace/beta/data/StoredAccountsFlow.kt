/*
 * Cold flow of stored accounts: each collect subscribes to the preferences source and wraps the
 * collector so that every snapshot arrives as an account list.
 */
package ru.ixvomex.workspace.beta.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class StoredAccountsFlow(
    private val source: Flow<Preferences>,
    private val repository: ApiKeyRepository,
) : Flow<List<WorkspaceAccount>> {
    override suspend fun collect(collector: FlowCollector<List<WorkspaceAccount>>) {
        source.collect(StoredAccountsCollector(collector, repository))
    }
}
