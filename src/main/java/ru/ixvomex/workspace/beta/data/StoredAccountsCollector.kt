/*
 * Maps each preferences snapshot to the repository's stored-account list and emits it downstream,
 * so every store update yields a fresh list.
 */
package ru.ixvomex.workspace.beta.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class StoredAccountsCollector(
    private val downstream: FlowCollector<List<WorkspaceAccount>>,
    private val repository: ApiKeyRepository,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        downstream.emit(repository.storedAccounts(value))
    }
}
