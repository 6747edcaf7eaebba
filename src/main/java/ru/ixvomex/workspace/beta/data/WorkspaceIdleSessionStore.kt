package ru.ixvomex.workspace.beta.data

import android.content.Context

/**
 * What each account left open when the app went idle, in SharedPreferences under keys that begin
 * with the account's storage key; signing an account out clears its part.
 */
class WorkspaceIdleSessionStore(context: Context) {
    private val preferences = context.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    fun clear(accountId: String) {
        val prefix = "${workspaceStorageKey(accountId)}."
        val editor = preferences.edit()
        preferences.all.keys.filter { it.startsWith(prefix) }.forEach(editor::remove)
        editor.commit()
    }

    private companion object {
        const val FILE = "workspace_idle_session"
    }
}
