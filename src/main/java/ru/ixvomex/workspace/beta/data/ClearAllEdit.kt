/*
 * Preferences edit that removes every key from the store in one update.
 */
package ru.ixvomex.workspace.beta.data

import androidx.datastore.preferences.core.MutablePreferences

internal class ClearAllEdit : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        preferences.clear()
    }
}
