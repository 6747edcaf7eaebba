/*
 * Builds a UserViewModel for the view model provider from stores backed by the application
 * context. The conversation, realtime cursor and snapshot stores are created once per create call
 * and shared by the view model and the account cleanup lambda given to ApiKeyRepository, so
 * clearing an ended session acts on the same instances the view model uses.
 */
package ru.ixvomex.workspace.beta

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import ru.ixvomex.workspace.beta.data.ApiKeyRepository
import ru.ixvomex.workspace.beta.data.RoomWorkspaceSnapshotStore
import ru.ixvomex.workspace.beta.data.TinkConversationStateStore
import ru.ixvomex.workspace.beta.data.TinkRealtimeCursorStore
import ru.ixvomex.workspace.beta.data.WorkspaceIdleSessionStore
import ru.ixvomex.workspace.beta.data.WorkspaceUiPreferencesRepository
import ru.ixvomex.workspace.beta.data.clearAccountAttachmentCache
import ru.ixvomex.workspace.beta.modules.share.incomingShareDirectory

class UserViewModelFactory(
    private val appContext: Context
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // isAssignableFrom accepts UserViewModel or any of its supertypes; any other class is
        // rejected before any store is created.
        if (!modelClass.isAssignableFrom(UserViewModel::class.java)) {
            throw IllegalArgumentException("Unknown ViewModel class")
        }
        val conversationStateStore = TinkConversationStateStore(appContext)
        val realtimeCursorStore = TinkRealtimeCursorStore(appContext)
        val workspaceSnapshotStore = RoomWorkspaceSnapshotStore.create(appContext)
        // Wipes every locally stored piece of state for the given account
        val clearAccountSession: suspend (String) -> Unit = { accountId ->
            conversationStateStore.clearAccount(accountId)
            realtimeCursorStore.clearAccount(accountId)
            workspaceSnapshotStore.clearAccount(accountId)
            WorkspaceIdleSessionStore(appContext).clear(accountId)
            clearAccountAttachmentCache(appContext.cacheDir, accountId)
            incomingShareDirectory(appContext, accountId).deleteRecursively()
        }
        // The repository gets the cleanup lambda as onAccountSessionEnded; its steps run in
        // sequence, so a step that throws skips every step after it.
        val repository = ApiKeyRepository(
            context = appContext,
            onAccountSessionEnded = clearAccountSession
        )
        // The unchecked cast holds because the check above ensured T is UserViewModel or a
        // supertype of it.
        return UserViewModel(
            repository = repository,
            conversationStateStore = conversationStateStore,
            workspacePreferencesStore = WorkspaceUiPreferencesRepository(appContext),
            realtimeCursorStore = realtimeCursorStore,
            workspaceSnapshotStore = workspaceSnapshotStore
        ) as T
    }
}
