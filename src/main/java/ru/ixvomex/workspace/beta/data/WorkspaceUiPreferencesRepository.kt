/*
 * Reads and writes each account's workspace display preferences in one shared DataStore, every key
 * prefixed with the account id and a dot. preferencesFlow turns each snapshot of the whole store
 * into one account's WorkspaceUiPreferences, and the setters change single keys that then show up
 * in that flow.
 */
package ru.ixvomex.workspace.beta.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

/** Each account's [WorkspaceUiPreferences], in DataStore under keys prefixed by the account id. */
class WorkspaceUiPreferencesRepository(context: Context) {
    private val dataStore: DataStore<Preferences> = processDataStore(context, STORE_NAME)

    /**
     * Any edit to the store, for any account, emits a new snapshot; distinctUntilChanged drops
     * those that leave this account's values unchanged.
     */
    fun preferencesFlow(accountId: String): Flow<WorkspaceUiPreferences> = dataStore.data.map { preferences ->
        val defaults = WorkspaceUiPreferences()
        // A missing key, or a stored name that matches no enum entry, falls back to the default,
        // so an unknown theme name gives SYSTEM.
        WorkspaceUiPreferences(
            themeMode = preferences[stringPreferencesKey("$accountId.theme_mode")]
                ?.let { name -> WorkspaceThemeMode.entries.firstOrNull { it.name == name } }
                ?: defaults.themeMode,
            chatListDensity = preferences[stringPreferencesKey("$accountId.chat_list_density")]
                ?.let { name -> ChatListDensity.entries.firstOrNull { it.name == name } }
                ?: defaults.chatListDensity,
            prioritizePersonalUnread = preferences[booleanPreferencesKey("$accountId.prioritize_personal_unread")]
                ?: defaults.prioritizePersonalUnread,
            prioritizeUnmutedUnreadChannels = preferences[booleanPreferencesKey("$accountId.prioritize_unmuted_unread")]
                ?: defaults.prioritizeUnmutedUnreadChannels,
        )
    }.distinctUntilChanged()

    suspend fun setPrioritizePersonalUnread(accountId: String, enabled: Boolean) {
        dataStore.edit { it[booleanPreferencesKey("$accountId.prioritize_personal_unread")] = enabled }
    }

    suspend fun setPrioritizeUnmutedUnreadChannels(accountId: String, enabled: Boolean) {
        // The key text must match the one read in preferencesFlow, "prioritize_unmuted_unread",
        // which is shorter than the method's name.
        dataStore.edit { it[booleanPreferencesKey("$accountId.prioritize_unmuted_unread")] = enabled }
    }

    private companion object {
        const val STORE_NAME = "workspace_ui_preferences"
    }
}
