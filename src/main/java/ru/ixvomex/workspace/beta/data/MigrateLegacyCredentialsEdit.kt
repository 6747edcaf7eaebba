/*
 * Preferences edit that deletes the access and refresh token entries under the caller-supplied
 * keys; an absent key is simply skipped, so running it again changes nothing.
 */
package ru.ixvomex.workspace.beta.data

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences

internal class MigrateLegacyCredentialsEdit(
    private val accessTokenKey: Preferences.Key<String>,
    private val refreshTokenKey: Preferences.Key<String>,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        preferences.remove(accessTokenKey)
        preferences.remove(refreshTokenKey)
    }
}
