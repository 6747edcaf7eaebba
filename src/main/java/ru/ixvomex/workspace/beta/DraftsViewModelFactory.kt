/*
 * Creates DraftsViewModel for a ViewModelProvider from the four dependencies held by this factory:
 * the API client, the user view model, the conversation state store and the context.
 */
package ru.ixvomex.workspace.beta

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import ru.ixvomex.workspace.beta.data.ConversationStateStore
import ru.ixvomex.workspace.beta.data.remote.WorkspaceAPIClient
import ru.ixvomex.workspace.beta.modules.drafts.DraftsViewModel

class DraftsViewModelFactory(
    private val client: WorkspaceAPIClient,
    private val userViewModel: UserViewModel,
    private val conversationStateStore: ConversationStateStore,
    private val context: Context,
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Accepts DraftsViewModel or a supertype; other classes throw IllegalArgumentException.
        if (!modelClass.isAssignableFrom(DraftsViewModel::class.java)) {
            throw IllegalArgumentException("Unknown ViewModel class")
        }
        // The provider calls create only when its store has no instance for this key, so later
        // lookups reuse the first view model built from these fields.
        return DraftsViewModel(client, userViewModel, conversationStateStore, context) as T
    }
}
