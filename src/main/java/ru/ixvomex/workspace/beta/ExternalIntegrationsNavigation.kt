/*
 * Hosts a nested graph on a controller of its own that starts at the external integrations screen
 * and also holds the login route. Both routes get the same controller, user view model, API client
 * and visibility callback, so the login screen navigates inside this nested back stack.
 */
package ru.ixvomex.workspace.beta

import androidx.compose.runtime.Composable
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.rememberNavController
import ru.ixvomex.workspace.beta.data.EventsRepository
import ru.ixvomex.workspace.beta.data.remote.WorkspaceAPIClient
import ru.ixvomex.workspace.beta.modules.login.LocalLoginProcessState

/**
 * The nested graph of the profile's "external integrations": the screen itself and the sign-in it
 * may need. Back from the screen leaves the nested graph through onBackRequested.
 */
@Composable
fun ExternalIntegrationsNavigation(
    onBottomNavigationVisibilityChange: (Boolean) -> Unit,
    userViewModel: UserViewModel,
    apiClient: WorkspaceAPIClient,
    eventsRepository: EventsRepository,
    onBackRequested: () -> Unit,
) {
    // rememberNavController keeps this controller across recompositions, and it is distinct from
    // any outer controller.
    val navController = rememberNavController()
    // The value comes from a composition local, so an enclosing composition must provide the login
    // process state. loginRoute takes its processState for LoginViewModelFactory.
    val loginProcessStateViewModel = LocalLoginProcessState.current
    NavHost(navController = navController, startDestination = ProfileRoutes.EXTERNAL_INTEGRATIONS) {
        externalIntegrationsRoute(
            navController = navController,
            userViewModel = userViewModel,
            apiClient = apiClient,
            eventsRepository = eventsRepository,
            onBottomNavigationVisibilityChange = onBottomNavigationVisibilityChange,
            onBackRequested = onBackRequested,
        )
        loginRoute(
            navController = navController,
            workspaceAPI = apiClient,
            userViewModel = userViewModel,
            loginProcessStateViewModel = loginProcessStateViewModel,
            onBottomNavigationVisibilityChange = onBottomNavigationVisibilityChange,
        )
    }
}
