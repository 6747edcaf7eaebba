/*
 * Resolves one project id per preferences snapshot and passes it downstream: the active account's
 * project id wins; otherwise, for a stored base URL B, the key is B, an underscore, then
 * PROJECT_ID_SUFFIX.
 */
package ru.ixvomex.workspace.beta.data

import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.stringPreferencesKey

internal class ProjectIdFlowCollector(
    private val collector: FlowCollector<String?>,
    private val repository: ApiKeyRepository,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Without an active account, fall back to the key stored per base URL.
        val projectId = repository.activeAccount(value)?.projectId
            ?: value[ApiKeyRepository.BASE_URL]
                ?.let { baseUrl -> value[stringPreferencesKey("${baseUrl}_${ApiKeyRepository.PROJECT_ID_SUFFIX}")] }
        // Emits null when neither source has a value, so every snapshot yields exactly one
        // emission.
        collector.emit(projectId)
    }
}
