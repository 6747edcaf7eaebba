/*
 * Preferences edit that does nothing but apply the repository's revision bump to the mutable
 * preferences.
 */
package ru.ixvomex.workspace.beta.data

import androidx.datastore.preferences.core.MutablePreferences

internal class BumpRevisionEdit(
    private val repository: ApiKeyRepository,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        repository.bumpRevision(preferences)
    }
}
