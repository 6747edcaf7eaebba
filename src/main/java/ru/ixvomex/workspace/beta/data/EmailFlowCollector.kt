/*
 * Resolves one email per preferences snapshot and passes it downstream: the active account's email
 * wins; otherwise, for a stored base URL B, the value under key B_email is used.
 */
package ru.ixvomex.workspace.beta.data

import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.stringPreferencesKey

internal class EmailFlowCollector(
    private val collector: FlowCollector<String?>,
    private val repository: ApiKeyRepository,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Without an active account, fall back to the key stored per base URL.
        val email = repository.activeAccount(value)?.email
            ?: value[ApiKeyRepository.BASE_URL]
                ?.let { baseUrl -> value[stringPreferencesKey("${baseUrl}_email")] }
        // Emits null when neither source has a value, so every snapshot yields exactly one
        // emission.
        collector.emit(email)
    }
}
