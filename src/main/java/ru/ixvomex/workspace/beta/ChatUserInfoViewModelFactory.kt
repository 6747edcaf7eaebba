/*
 * Builds a ChatUserInfoViewModel from one user's name, id, optional avatar URL and email, plus the
 * API client and events repository, all fixed when the factory is constructed.
 */
package ru.ixvomex.workspace.beta

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import ru.ixvomex.workspace.beta.data.EventsRepository
import ru.ixvomex.workspace.beta.data.remote.WorkspaceAPIClient
import ru.ixvomex.workspace.beta.modules.chatuserinfo.ChatUserInfoViewModel

class ChatUserInfoViewModelFactory(
    private val api: WorkspaceAPIClient,
    private val userName: String,
    private val userId: String,
    private val userAvatar: String?,
    private val userEmail: String?,
    private val eventsRepository: EventsRepository,
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Only ChatUserInfoViewModel or a supertype passes this check; any other requested class
        // throws.
        if (!modelClass.isAssignableFrom(ChatUserInfoViewModel::class.java)) {
            throw IllegalArgumentException("Unknown ViewModel class")
        }
        return ChatUserInfoViewModel(api, userName, userId, userAvatar, userEmail, eventsRepository) as T
    }
}
