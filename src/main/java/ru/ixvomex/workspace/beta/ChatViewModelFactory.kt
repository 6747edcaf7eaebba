/*
 * Builds the ChatViewModel from a client, user view model, events repository and conversation
 * state store. ChatNavigation hands this factory to viewModel() with the activity as owner, so
 * create runs only when that store lacks a ChatViewModel, and every chat route shares the one
 * instance.
 */
package ru.ixvomex.workspace.beta

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import ru.ixvomex.workspace.beta.data.ConversationStateStore
import ru.ixvomex.workspace.beta.data.EventsRepository
import ru.ixvomex.workspace.beta.data.remote.WorkspaceAPIClient
import ru.ixvomex.workspace.beta.modules.chatchannels.ChatViewModel

class ChatViewModelFactory(
    private val client: WorkspaceAPIClient,
    private val userViewModel: UserViewModel,
    private val eventsRepository: EventsRepository,
    private val conversationStateStore: ConversationStateStore,
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Accepts ChatViewModel or a supertype; other classes throw IllegalArgumentException.
        if (!modelClass.isAssignableFrom(ChatViewModel::class.java)) {
            throw IllegalArgumentException("Unknown ViewModel class")
        }
        return ChatViewModel(client, userViewModel, eventsRepository, conversationStateStore) as T
    }
}
