/*
 * Creates the server chooser's view model for a ViewModelProvider, passing on the API client and
 * user view model held by this factory.
 */
package ru.ixvomex.workspace.beta

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import ru.ixvomex.workspace.beta.data.remote.WorkspaceAPIClient
import ru.ixvomex.workspace.beta.modules.chooseserver.ChooseServerViewModel

class ChooseServerViewModelFactory(
    private val client: WorkspaceAPIClient,
    private val userViewModel: UserViewModel,
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Accepts ChooseServerViewModel or a supertype; other classes throw IllegalArgumentException.
        if (!modelClass.isAssignableFrom(ChooseServerViewModel::class.java)) {
            throw IllegalArgumentException("Unknown ViewModel class")
        }
        // The unchecked cast holds because the check above admits only ChooseServerViewModel or
        // one of its supertypes.
        return ChooseServerViewModel(client, userViewModel) as T
    }
}
