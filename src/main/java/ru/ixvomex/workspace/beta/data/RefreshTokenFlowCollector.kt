/*
 * Finds the credential owner for each preferences snapshot and emits that owner's refresh token
 * from the credential store.
 */
package ru.ixvomex.workspace.beta.data

import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

internal class RefreshTokenFlowCollector(
    private val collector: FlowCollector<String?>,
    private val repository: ApiKeyRepository,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // With no owner the store is not read and null is emitted.
        val refreshToken = repository.credentialOwner(value)
            ?.let { owner -> repository.credentialStore.read(owner, Credential.REFRESH_TOKEN) }
        collector.emit(refreshToken)
    }
}
