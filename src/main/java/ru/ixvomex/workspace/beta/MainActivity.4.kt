package ru.ixvomex.workspace.beta

import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import ru.ixvomex.workspace.beta.data.ConversationStateStore
import ru.ixvomex.workspace.beta.data.EventsRepository
import ru.ixvomex.workspace.beta.data.navigation.WorkspaceDeepLink
import ru.ixvomex.workspace.beta.data.push.PushDeviceRegistrationManager
import ru.ixvomex.workspace.beta.data.push.PushNavigationRequest
import ru.ixvomex.workspace.beta.data.remote.WorkspaceAPIClient
import ru.ixvomex.workspace.beta.modules.comingsoon.ComingSoonDestination
import ru.ixvomex.workspace.beta.modules.comingsoon.WorkspaceComingSoonScreen
import ru.ixvomex.workspace.beta.modules.share.IncomingShareRequest

private fun realtimeBannerState(state: MutableState<RealtimeConnectionBannerState>): RealtimeConnectionBannerState {
	return state.value
}

private fun newStepIndexState(): MutableIntState {
	return mutableIntStateOf(0)
}

private fun stepIndexValue(state: MutableIntState): Int {
	return state.intValue
}

// The bottom bar starts hidden.
private fun newHideBottombarState(): MutableState<Boolean> {
	return mutableStateOf(true)
}

private fun isBottombarHidden(state: MutableState<Boolean>): Boolean {
	return state.value
}

private fun setHideBottombar(state: MutableState<Boolean>, value: Boolean) {
	state.value = value
}

private fun navigateTopLevel(navController: NavHostController, destination: Destinations) {
	navController.navigate(destination.route) {
		// Pop back to the MyActivity route, saving and restoring per-tab state
		// without stacking duplicate destinations.
		popUpTo(MyActivity.route) {
			saveState = true
		}
		// Selecting the tab that is already current does not push a second copy of it.
		launchSingleTop = true
		restoreState = true
	}
}

private fun NavGraphBuilder.addNavRoutes(
	auth: WorkspaceAPIClient,
	rt: EventsRepository?,
	recentChatRepository: ConversationStateStore,
	hideBottombar: MutableState<Boolean>,
	bottomBarNavController: NavHostController,
	stepIndex: MutableIntState,
	pendingPushNavigation: PushNavigationRequest?,
	onPushNavigationHandled: () -> Unit,
	pendingDeepLink: WorkspaceDeepLink?,
	onDeepLinkHandled: () -> Unit,
	pendingShareRequest: IncomingShareRequest?,
	onShareRequestHandled: () -> Unit,
	pushDeviceRegistrationManager: PushDeviceRegistrationManager
) {
	composable(route = MyActivity.route) {
		setStepIndex(stepIndex, 0)
		// Pending push, deep-link and share requests go only to the Chat route, so this tab never
		// consumes them and leaves them for Chat to handle.
		ChatNavigation(
			client = auth,
			eventsRepository = rt,
			recentChatRepository = recentChatRepository,
			pendingPushNavigation = null,
			onPushNavigationHandled = {},
			pendingDeepLink = null,
			onDeepLinkHandled = {},
			pendingShareRequest = null,
			onShareRequestHandled = {},
			onFullscreenChromeVisibilityChanged = remember(hideBottombar) {
				{ hidden -> setHideBottombar(hideBottombar, hidden) }
			},
			chatPrivacyMode = ChatFlow.Activity,
			onOpenMainChats = remember(bottomBarNavController) {
				{ navigateTopLevel(bottomBarNavController, Chat) }
			}
		)
	}
	composable(route = Chat.route) {
		setStepIndex(stepIndex, 1)
		ChatNavigation(
			client = auth,
			eventsRepository = rt,
			recentChatRepository = recentChatRepository,
			pendingPushNavigation = pendingPushNavigation,
			onPushNavigationHandled = onPushNavigationHandled,
			pendingDeepLink = pendingDeepLink,
			onDeepLinkHandled = onDeepLinkHandled,
			pendingShareRequest = pendingShareRequest,
			onShareRequestHandled = onShareRequestHandled,
			onFullscreenChromeVisibilityChanged = remember(hideBottombar) {
				{ hidden -> setHideBottombar(hideBottombar, hidden) }
			}
		)
	}
	composable(route = Calendar.route) {
		// Keyed on Unit, this runs once each time the destination enters composition, not on every
		// recomposition.
		LaunchedEffect(Unit) {
			setHideBottombar(hideBottombar, true)
		}
		// This runs on every recomposition; the index follows tab order, with 0 for MyActivity, 1
		// for Chat, 2 for Calendar and 3 for Mail.
		setStepIndex(stepIndex, 2)
		WorkspaceComingSoonScreen(destination = ComingSoonDestination.CALENDAR)
	}
	composable(route = Mail.route) {
		LaunchedEffect(Unit) {
			setHideBottombar(hideBottombar, true)
		}
		setStepIndex(stepIndex, 3)
		WorkspaceComingSoonScreen(destination = ComingSoonDestination.MAIL)
	}
	composable(route = Profile.route) {
		profileRoute(
			hideBottombar = hideBottombar,
			auth = auth,
			rt = rt,
			pushDeviceRegistrationManager = pushDeviceRegistrationManager,
			recentChatRepository = recentChatRepository,
			stepIndex = stepIndex,
			bottomBarNavController = bottomBarNavController,
		)
	}
}
