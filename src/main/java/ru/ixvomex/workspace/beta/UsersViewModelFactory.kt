/*
 * Factory that builds a UsersViewModel around the supplied WorkspaceAPIClient; requests for a
 * class UsersViewModel cannot be assigned to throw IllegalArgumentException, which keeps the
 * unchecked cast to T valid.
 */
package ru.ixvomex.workspace.beta

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import ru.ixvomex.workspace.beta.data.remote.WorkspaceAPIClient
import ru.ixvomex.workspace.beta.modules.users.UsersViewModel

class UsersViewModelFactory(
    private val client: WorkspaceAPIClient
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        if (!modelClass.isAssignableFrom(UsersViewModel::class.java)) {
            throw IllegalArgumentException("Unknown ViewModel class")
        }
        return UsersViewModel(client) as T
    }
}
