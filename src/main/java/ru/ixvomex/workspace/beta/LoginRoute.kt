package ru.ixvomex.workspace.beta

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.compose.rememberNavController
import ru.ixvomex.workspace.beta.data.remote.WorkspaceAPIClient
import ru.ixvomex.workspace.beta.modules.login.LoginProcessStateViewModel
import ru.ixvomex.workspace.beta.modules.login.LoginScreen
import ru.ixvomex.workspace.beta.modules.login.LoginViewModel

/**
 * The sign-in as one destination of another graph: [LoginScreen] under the [title] heading,
 * on a controller of its own (there is nothing to go back to inside it). [onLoginSuccessful] runs
 * once an account other than the one active on entry has become active.
 */
@Composable
fun LoginRoute(
    loginProcessStateViewModel: LoginProcessStateViewModel,
    onLoginSuccessful: () -> Unit,
    userViewModel: UserViewModel,
    apiClient: WorkspaceAPIClient,
    title: String,
) {
    val loginViewModel: LoginViewModel = viewModel(
        factory = remember { LoginViewModelFactory(apiClient, userViewModel, loginProcessStateViewModel.processState) }
    )
    val navController = rememberNavController()
    val activeAccountId by userViewModel.activeAccountId.collectAsState()
    val accountOnEntry = rememberSaveable { userViewModel.activeAccountId.value.orEmpty() }
    LaunchedEffect(activeAccountId) {
        if (activeAccountId != null && activeAccountId != accountOnEntry) onLoginSuccessful()
    }
    Column {
        Text(
            text = title,
            style = MaterialTheme.typography.titleMedium,
            modifier = Modifier
                .safeDrawingPadding()
                .padding(horizontal = 24.dp),
        )
        LoginScreen(viewModel = loginViewModel, navController = navController)
    }
}
