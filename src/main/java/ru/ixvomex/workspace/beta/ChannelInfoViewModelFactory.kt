/*
 * Creates ChannelInfoViewModel instances bound to one channel id, passing along the API client and
 * events repository the factory was built with.
 */
package ru.ixvomex.workspace.beta

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import ru.ixvomex.workspace.beta.data.EventsRepository
import ru.ixvomex.workspace.beta.data.remote.WorkspaceAPIClient
import ru.ixvomex.workspace.beta.modules.channelinfo.ChannelInfoViewModel

class ChannelInfoViewModelFactory(
    private val api: WorkspaceAPIClient,
    private val channelId: String,
    private val eventsRepository: EventsRepository,
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // A requested class that ChannelInfoViewModel cannot be assigned to is rejected, so the
        // unchecked cast below runs only for that type or a supertype.
        if (!modelClass.isAssignableFrom(ChannelInfoViewModel::class.java)) {
            throw IllegalArgumentException("Unknown ViewModel class")
        }
        return ChannelInfoViewModel(api, channelId, eventsRepository) as T
    }
}
