/*
 * Creates FeedViewModel for a ViewModelProvider, handing it the client, user view model,
 * repository, timeline kind and optional stream id.
 */
package ru.ixvomex.workspace.beta

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import ru.ixvomex.workspace.beta.data.EventsRepository
import ru.ixvomex.workspace.beta.data.remote.WorkspaceAPIClient
import ru.ixvomex.workspace.beta.modules.feed.FeedViewModel
import ru.ixvomex.workspace.beta.modules.feed.MessageTimelineKind

/**
 * streamUuid defaults to null and is passed on unchanged, as is timelineKind, so one factory
 * yields one feed configuration.
 */
class FeedViewModelFactory(
    private val client: WorkspaceAPIClient,
    private val userViewModel: UserViewModel,
    private val repository: EventsRepository,
    private val timelineKind: MessageTimelineKind,
    private val streamUuid: String? = null,
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        if (!modelClass.isAssignableFrom(FeedViewModel::class.java)) {
            throw IllegalArgumentException("Unknown ViewModel class")
        }
        // The arguments go positionally, so their order must match FeedViewModel's constructor.
        return FeedViewModel(client, userViewModel, repository, timelineKind, streamUuid) as T
    }
}
