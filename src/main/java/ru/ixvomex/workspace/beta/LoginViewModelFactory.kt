package ru.ixvomex.workspace.beta

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import ru.ixvomex.workspace.beta.data.remote.WorkspaceAPIClient
import ru.ixvomex.workspace.beta.modules.login.LoginProcessState
import ru.ixvomex.workspace.beta.modules.login.LoginViewModel

class LoginViewModelFactory(
    private val workspaceAPI: WorkspaceAPIClient,
    private val userViewModel: UserViewModel,
    private val processState: LoginProcessState,
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Accepts LoginViewModel or a supertype; other classes throw IllegalArgumentException.
        if (!modelClass.isAssignableFrom(LoginViewModel::class.java)) {
            throw IllegalArgumentException("Unknown ViewModel class")
        }
        // The process state outlives this view model, so a new one picks up an interrupted login.
        return LoginViewModel(workspaceAPI, userViewModel, processState) as T
    }
}
