/*
 * Maps each preferences snapshot to the stored access token of its credential owner; with no owner
 * it emits null without touching the credential store.
 */
package ru.ixvomex.workspace.beta.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class AccessTokenFlowCollector(
    private val downstream: FlowCollector<String?>,
    private val repository: ApiKeyRepository
) : FlowCollector<Preferences> {
    override suspend fun emit(
        value: Preferences
    ) {
        val owner = repository.credentialOwner(value)
        downstream.emit(
            owner?.let {
                // Runs only when an owner exists.
                repository.credentialStore.read(
                    it,
                    Credential.ACCESS_TOKEN
                )
            }
        )
    }
}
