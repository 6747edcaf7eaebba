/*
 * Sets up two Compose navigation hosts, one for sign-in and one for the profile section.
 * LoginNavigation reads the user state and login-process state from composition locals and picks
 * its start screen from the stored base URL. It then registers a server-choice screen and a login
 * screen, each backed by a view model whose factory gets the API client and user state.
 * ProfileNavigation takes its dependencies as parameters, hands graph building to
 * profileNavigation and starts at ProfileFlow.Main. Both keep their graph-builder lambda in
 * remember, keyed on every value it captures, so NavHost gets the same builder across
 * recompositions until one of those values changes.
 */
package ru.ixvomex.workspace.beta

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavGraphBuilder
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import ru.ixvomex.workspace.beta.data.ConversationStateStore
import ru.ixvomex.workspace.beta.data.EventsRepository
import ru.ixvomex.workspace.beta.data.push.PushDeviceRegistrationManager
import ru.ixvomex.workspace.beta.data.remote.WorkspaceAPIClient
import ru.ixvomex.workspace.beta.modules.chooseserver.ChooseServerScreen
import ru.ixvomex.workspace.beta.modules.chooseserver.ChooseServerViewModel
import ru.ixvomex.workspace.beta.modules.login.LoginProcessStateViewModel
import ru.ixvomex.workspace.beta.modules.login.LoginScreen
import ru.ixvomex.workspace.beta.modules.login.LoginViewModel
import ru.ixvomex.workspace.beta.modules.login.LocalLoginProcessState

@Composable
fun LoginNavigation(workspaceApiClient: WorkspaceAPIClient) {
    val userState = localUserState.current
    val loginProcessState = LocalLoginProcessState.current
    // Collecting baseUrl as state means a new address triggers recomposition, which re-runs the
    // start-destination choice below.
    val baseUrl by userState.baseUrl.collectAsState()
    val navController = rememberNavController()
    // Without a saved server address the flow starts at server selection
    val startDestination = remember(baseUrl) {
        // isNullOrBlank treats null, empty and whitespace-only addresses alike, so a value of "  "
        // still sends the user to ChooseServer.
        if (!baseUrl.isNullOrBlank()) LoginFlow.Login else LoginFlow.ChooseServer
    }
    val navGraphBuilder: NavGraphBuilder.() -> Unit = remember(navController, workspaceApiClient, userState, loginProcessState) {
        {
            composable<LoginFlow.ChooseServer> {
                val viewModel = viewModel<ChooseServerViewModel>(
                    factory = remember { ChooseServerViewModelFactory(workspaceApiClient, userState) }
                )
                ChooseServerScreen(viewModel = viewModel, navController = navController)
            }

            composable<LoginFlow.Login> {
                val viewModel = viewModel<LoginViewModel>(
                    factory = remember {
                        // Passing processState lets the login view model share its progress with
                        // other readers of LocalLoginProcessState.
                        LoginViewModelFactory(workspaceApiClient, userState, loginProcessState.processState)
                    }
                )
                LoginScreen(viewModel = viewModel, navController = navController)
            }
        }
    }
    NavHost(
        navController = navController,
        startDestination = startDestination,
        builder = navGraphBuilder,
    )
}

@Composable
fun ProfileNavigation(
    workspaceApiClient: WorkspaceAPIClient,
    eventsRepository: EventsRepository,
    pushDeviceRegistrationManager: PushDeviceRegistrationManager,
    conversationStateStore: ConversationStateStore,
    onBackToChats: () -> Unit,
    onBottomNavigationVisibilityChange: (Boolean) -> Unit,
) {
    val navController = rememberNavController()
    val userState = localUserState.current
    val loginProcessState = LocalLoginProcessState.current
    // The application context outlives the activity, so it is the one captured in the remembered
    // builder and used as one of its keys.
    val context = LocalContext.current.applicationContext
    val navGraphBuilder: NavGraphBuilder.() -> Unit = remember(
        onBottomNavigationVisibilityChange,
        onBackToChats,
        navController,
        userState,
        workspaceApiClient,
        pushDeviceRegistrationManager,
        context,
        eventsRepository,
        conversationStateStore,
        loginProcessState,
    ) {
        { profileNavigation(onBottomNavigationVisibilityChange, onBackToChats, navController, userState, workspaceApiClient, pushDeviceRegistrationManager, context, eventsRepository, conversationStateStore, loginProcessState) }
    }
    NavHost(
        navController = navController,
        startDestination = ProfileFlow.Main,
        builder = navGraphBuilder,
    )
}
