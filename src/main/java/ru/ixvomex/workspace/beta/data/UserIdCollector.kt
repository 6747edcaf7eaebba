/*
 * Emits the user id for each preferences snapshot, preferring the active account's id and
 * otherwise reading a key derived from the base URL.
 */
package ru.ixvomex.workspace.beta.data

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.FlowCollector

internal class UserIdCollector(
    private val downstream: FlowCollector<String?>,
    private val repository: ApiKeyRepository,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val activeAccount = repository.activeAccount(value)
        // Fall back to the user id stored under the current base URL.
        val legacyUserId = value[ApiKeyRepository.BASE_URL]?.let { base -> value[stringPreferencesKey(base + "_user_id")] }
        downstream.emit(activeAccount?.userId ?: legacyUserId)
    }
}
