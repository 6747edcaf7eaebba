/*
 * Builds a TopicsViewModel from the stored channel name, id, client, user view model and
 * repository; viewModel() calls create only when its owner holds no such instance yet.
 */
package ru.ixvomex.workspace.beta

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import ru.ixvomex.workspace.beta.data.EventsRepository
import ru.ixvomex.workspace.beta.data.remote.WorkspaceAPIClient
import ru.ixvomex.workspace.beta.modules.topics.TopicsViewModel

class ChatTopicsViewModelFactory(
    private val api: WorkspaceAPIClient,
    private val userViewModel: UserViewModel,
    private val channelName: String,
    private val channelId: String,
    private val eventsRepository: EventsRepository,
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // A request for TopicsViewModel or a supertype passes, so the cast to T below holds; any
        // other class throws.
        if (!modelClass.isAssignableFrom(TopicsViewModel::class.java)) {
            throw IllegalArgumentException("Unknown ViewModel class")
        }
        return TopicsViewModel(api, userViewModel, channelName, channelId, eventsRepository) as T
    }
}
