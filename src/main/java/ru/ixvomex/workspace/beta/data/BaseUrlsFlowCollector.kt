/*
 * Emits, per preferences snapshot, every known base URL: those of stored accounts first, then the
 * legacy list, with duplicates removed.
 */
package ru.ixvomex.workspace.beta.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class BaseUrlsFlowCollector(
    private val downstream: FlowCollector<List<String>>,
    private val repository: ApiKeyRepository
) : FlowCollector<Preferences> {
    override suspend fun emit(
        value: Preferences
    ) {
        val storedValues = repository.storedAccounts(value).map { it.baseUrl }
        // Older JSON-encoded URL list; unreadable data is treated as empty
        val legacyValues = value[ApiKeyRepository.BASE_URLS]
            ?.let { raw ->
                runCatching {
                    ApiKeyRepository.json.decodeFromString<List<String>>(raw)
                }.getOrNull()
            }
            .orEmpty()
        // distinct keeps first occurrences, so account URLs keep their order in front; for example
        // [a, b] plus [b, c] gives [a, b, c].
        downstream.emit((storedValues + legacyValues).distinct())
    }
}
