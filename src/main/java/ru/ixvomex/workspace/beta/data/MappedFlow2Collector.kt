package ru.ixvomex.workspace.beta.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/**
 * Emits the credential revision of each preferences snapshot: it changes whenever an edit calls
 * bumpRevision, so collectors see every change of accounts, tokens or server.
 */
class MappedFlow2Collector(
    private val downstream: FlowCollector<String>,
    private val repository: ApiKeyRepository
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        downstream.emit(repository.revision(value))
    }
}
