/*
 * Adds two Compose navigation destinations, external integrations and login, and builds a Ktor
 * client plugin that records session data from responses. Each destination runs a one-time effect
 * that reports bottom-navigation visibility through a callback. It then gets a view model from a
 * remembered factory and renders its screen. All dependencies come from the caller.
 */
package ru.ixvomex.workspace.beta

import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import io.ktor.client.plugins.api.ClientPlugin
import io.ktor.client.plugins.api.Send
import io.ktor.client.plugins.api.createClientPlugin
import ru.ixvomex.workspace.beta.data.EventsRepository
import ru.ixvomex.workspace.beta.data.remote.WorkspaceAPIClient
import ru.ixvomex.workspace.beta.modules.externalintegrations.ExternalIntegrationsScreen
import ru.ixvomex.workspace.beta.modules.externalintegrations.ExternalIntegrationsViewModel
import ru.ixvomex.workspace.beta.modules.login.LoginProcessStateViewModel
import ru.ixvomex.workspace.beta.modules.login.LoginScreen
import ru.ixvomex.workspace.beta.modules.login.LoginViewModel

internal fun NavGraphBuilder.externalIntegrationsRoute(
    navController: NavHostController,
    userViewModel: UserViewModel,
    apiClient: WorkspaceAPIClient,
    eventsRepository: EventsRepository,
    onBottomNavigationVisibilityChange: (Boolean) -> Unit,
    onBackRequested: () -> Unit,
) {
    composable(ProfileRoutes.EXTERNAL_INTEGRATIONS) {
        // Notify the host once when this destination is first shown.
        LaunchedEffect(Unit) {
            revealBottomNavigationOnExternalIntegrations(onBottomNavigationVisibilityChange)
        }

        // viewModel returns the instance already tied to this back stack entry if one exists, so
        // the factory only takes effect on first creation; remember keeps one factory object
        // across recompositions.
        val externalIntegrationsViewModel: ExternalIntegrationsViewModel =
            viewModel(
                factory =
                    remember {
                        ExternalIntegrationsViewModelFactory(
                            userViewModel = userViewModel,
                            apiClient = apiClient,
                            eventsRepository = eventsRepository,
                        )
                    },
            )

        ExternalIntegrationsScreen(
            viewModel = externalIntegrationsViewModel,
            onBackClick = onBackRequested,
        )
    }
}

internal fun NavGraphBuilder.loginRoute(
    navController: NavHostController,
    workspaceAPI: WorkspaceAPIClient,
    userViewModel: UserViewModel,
    loginProcessStateViewModel: LoginProcessStateViewModel,
    onBottomNavigationVisibilityChange: (Boolean) -> Unit,
) {
    composable(ProfileRoutes.LOGIN) {
        // Notify the host once when this destination is first shown.
        LaunchedEffect(Unit) {
            revealBottomNavigationOnIntegrationsLogin(onBottomNavigationVisibilityChange)
        }

        val loginViewModel: LoginViewModel =
            viewModel(
                factory =
                    remember {
                        // Only the processState of the shared login process view model is handed
                        // over, not the view model itself.
                        LoginViewModelFactory(
                            workspaceAPI = workspaceAPI,
                            userViewModel = userViewModel,
                            processState = loginProcessStateViewModel.processState,
                        )
                    },
            )

        // This screen gets the nav controller while the integrations screen gets only a back
        // callback.
        LoginScreen(
            viewModel = loginViewModel,
            navController = navController,
        )
    }
}

fun createSessionCapturePlugin(sessionCookieStore: SessionCookieStore): ClientPlugin<Unit> =
    createClientPlugin(name = "session-capture-plugin") {
        // Let each outgoing request complete, then hand the response to the cookie store.
        on(Send) { request ->
            val call = proceed(request)
            // Runs only after proceed returns, so the response exists; if proceed throws, nothing
            // is captured.
            sessionCookieStore.capture(call.response)
            // Returning the call unchanged lets the rest of the client pipeline see the same
            // response.
            call
        }
    }
