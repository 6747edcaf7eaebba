package ru.ixvomex.workspace.beta.data

import androidx.datastore.preferences.core.MutablePreferences
import kotlinx.serialization.encodeToString

internal class AddBaseUrlEdit(
    private val url: String,
    private val repository: ApiKeyRepository,
) : suspend (MutablePreferences) -> Unit {
    /**
     * Preferences edit that adds a URL to the saved JSON list, makes it the current base URL,
     * drops the active account id and bumps the revision.
     */
    override suspend fun invoke(preferences: MutablePreferences) {
        val urls = preferences[ApiKeyRepository.BASE_URLS]
            ?.let { raw -> runCatching { ApiKeyRepository.json.decodeFromString<List<String>>(raw) }.getOrNull() }
            .orEmpty()
        if (url !in urls) {
            preferences[ApiKeyRepository.BASE_URLS] = ApiKeyRepository.json.encodeToString(urls + url)
        }
        preferences[ApiKeyRepository.BASE_URL] = url
        preferences.remove(ApiKeyRepository.ACTIVE_ACCOUNT_ID)
        repository.bumpRevision(preferences)
    }
}
