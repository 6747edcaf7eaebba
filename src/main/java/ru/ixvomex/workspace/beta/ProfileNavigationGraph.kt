/*
 * Registers the profile section's destinations on a NavGraphBuilder, each keyed by a ProfileFlow
 * route type. The caller passes in shared dependencies, which go either into view model factories
 * or straight into screens. Screens report user actions through lambdas or action objects that
 * drive navController. Most destinations set bottom navigation visibility once when they enter
 * composition. External integrations instead hands that callback to its own nested navigation.
 */
package ru.ixvomex.workspace.beta

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import androidx.navigation.NavGraphBuilder
import androidx.navigation.compose.composable
import ru.ixvomex.workspace.beta.data.ConversationStateStore
import ru.ixvomex.workspace.beta.data.EventsRepository
import ru.ixvomex.workspace.beta.data.push.PushDeviceRegistrationManager
import ru.ixvomex.workspace.beta.data.remote.WorkspaceAPIClient
import ru.ixvomex.workspace.beta.modules.about.AboutScreen
import ru.ixvomex.workspace.beta.modules.chatchannels.ChatViewModel
import ru.ixvomex.workspace.beta.modules.login.LoginProcessStateViewModel
import ru.ixvomex.workspace.beta.modules.profile.FolderDisplayScreen
import ru.ixvomex.workspace.beta.modules.profile.ProfileScreen
import ru.ixvomex.workspace.beta.modules.profile.ProfileViewModel

// Destinations of the profile navigation graph: profile, folder display, about,
// external integrations and login.
internal fun NavGraphBuilder.profileNavigation(
    onBottomNavigationVisibilityChange: (Boolean) -> Unit,
    onBackToChats: () -> Unit,
    navController: NavHostController,
    userViewModel: UserViewModel,
    apiClient: WorkspaceAPIClient,
    pushRegManager: PushDeviceRegistrationManager,
    context: Context?,
    eventsRepository: EventsRepository,
    conversationStateStore: ConversationStateStore,
    loginProcessStateViewModel: LoginProcessStateViewModel,
) {
    composable<ProfileFlow.Main> {
        // LaunchedEffect(Unit) runs once each time this entry enters composition, not on every
        // recomposition.
        LaunchedEffect(Unit) { onBottomNavigationVisibilityChange(true) }

        val factory = remember {
            // remember builds the factory only once for this entry. context must be non-null here,
            // or the !! throws when the screen is first shown.
            ProfileViewModelFactory(userViewModel, apiClient, pushRegManager, context!!)
        }
        // With no explicit owner, the view model is scoped to this back stack entry. The factory
        // is used only the first time the view model is created.
        val vm: ProfileViewModel = viewModel(factory = factory)
        ProfileScreen(
            viewModel = vm,
            onBackToChats = onBackToChats,
            onFolderDisplayRequested = { navController.navigate(ProfileFlow.FolderDisplay) },
            onAbout = { navController.navigate(ProfileFlow.About) },
            onExternalIntegrations = { navController.navigate(ProfileFlow.ExternalIntegrations) },
        )
    }
    // Unlike the main profile screen, this destination reuses an activity-scoped view model rather
    // than one of its own.
    composable<ProfileFlow.FolderDisplay> {

        LaunchedEffect(Unit) { onBottomNavigationVisibilityChange(true) }

        val factory = remember {
            ChatViewModelFactory(
                client = apiClient,
                userViewModel = userViewModel,
                eventsRepository = eventsRepository,
                conversationStateStore = conversationStateStore,
            )
        }
        // The chat list's own ChatViewModel, kept by the activity, so a folder picked here filters it.
        val vm: ChatViewModel = viewModel(viewModelStoreOwner = LocalActivity.current as ComponentActivity, factory = factory)

        // Back and folder-selected actions are both objects wrapping navController, so the screen
        // never handles navigation directly.
        FolderDisplayScreen(
            viewModel = vm,
            onBack = FolderDisplayBackAction(navController),
            onFolderSelected = FolderSelectedBackAction(navController),
            onBackToChats = onBackToChats,
        )
    }
    composable<ProfileFlow.About> {
        LaunchedEffect(Unit) { onBottomNavigationVisibilityChange(true) }

        AboutScreen(
            onBack = AboutBackAction(navController),
        )
    }
    // Visibility is not set here. The callback is forwarded so the nested flow can manage it per
    // screen.
    composable<ProfileFlow.ExternalIntegrations> {
        ExternalIntegrationsNavigation(
            onBottomNavigationVisibilityChange = onBottomNavigationVisibilityChange,
            userViewModel = userViewModel,
            apiClient = apiClient,
            eventsRepository = eventsRepository,
            onBackRequested = { leaveExternalIntegrations(navController) },
        )
    }
    composable<ProfileFlow.Login> {
        LaunchedEffect(Unit) {
            // Login reports visibility through this helper rather than passing a literal flag like
            // the other destinations.
            hideBottomNavigationOnProfileLogin(onBottomNavigationVisibilityChange)
        }

        LoginRoute(
            loginProcessStateViewModel = loginProcessStateViewModel,
            onLoginSuccessful = {
                navController.navigate(ProfileFlow.Main) {
                    // Removing the login entry inclusively means pressing back on the main profile
                    // screen does not return to login.
                    popUpTo(ProfileFlow.Login) { inclusive = true }
                }
            },
            userViewModel = userViewModel,
            apiClient = apiClient,
            title = stringResource(R.string.trl_explore_title),
        )
    }
}
