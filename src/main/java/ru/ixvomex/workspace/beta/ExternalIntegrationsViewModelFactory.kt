/*
 * Creates ExternalIntegrationsViewModel for a ViewModelProvider, passing the user view model, API
 * client and events repository by name.
 */
package ru.ixvomex.workspace.beta

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import ru.ixvomex.workspace.beta.data.EventsRepository
import ru.ixvomex.workspace.beta.data.remote.WorkspaceAPIClient
import ru.ixvomex.workspace.beta.modules.externalintegrations.ExternalIntegrationsViewModel

class ExternalIntegrationsViewModelFactory(
    private val userViewModel: UserViewModel,
    private val apiClient: WorkspaceAPIClient,
    private val eventsRepository: EventsRepository,
) : ViewModelProvider.Factory {
    /** Creates only ExternalIntegrationsViewModel. */
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // True when modelClass is ExternalIntegrationsViewModel itself or a supertype such as
        // ViewModel, while a subclass or an unrelated class fails.
        if (modelClass.isAssignableFrom(ExternalIntegrationsViewModel::class.java)) {
            // The suppression covers only this return, and the check above makes its cast hold.
            @Suppress("UNCHECKED_CAST")
            return ExternalIntegrationsViewModel(
                userViewModel = userViewModel,
                apiClient = apiClient,
                eventsRepository = eventsRepository,
            ) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
