/*
 * Emits, per preferences snapshot, the active account's base URL, or the BASE_URL preference when
 * no account or URL is present, else null.
 */
package ru.ixvomex.workspace.beta.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class BaseUrlFlowCollector(
    private val downstream: FlowCollector<String?>,
    private val repository: ApiKeyRepository
) : FlowCollector<Preferences> {
    override suspend fun emit(
        value: Preferences
    ) {
        val account = repository.activeAccount(value)
        downstream.emit(account?.baseUrl ?: value[ApiKeyRepository.BASE_URL])
    }
}
