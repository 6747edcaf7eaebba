/*
 * Builds the bottom-bar graph and the small state helpers around it. A MutableIntState holds the
 * selected tab index and a MutableState<Boolean> holds the bar's visibility. Each route writes its
 * index during composition and passes down a callback that writes visibility, while
 * navigateTopLevel switches tabs on the bar's controller. Only the Chat route receives the pending
 * push, deep-link and share requests with their handled callbacks; MyActivity reuses
 * ChatNavigation with them blanked. Calendar and Mail show placeholder screens, and Profile
 * delegates to profileDestination.
 */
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

/**
 * Reading value during composition subscribes the caller to banner changes.
 */
private fun realtimeBannerState(state: MutableState<RealtimeConnectionBannerState>): RealtimeConnectionBannerState {
	return state.value
}

/**
 * Index 0 is the MyActivity tab, so a fresh state selects it.
 */
internal fun newSelectedTabIndexState(): MutableIntState {
	return mutableIntStateOf(0)
}

private fun selectedTabIndexValue(state: MutableIntState): Int {
	return state.intValue
}

/**
 * Writing intValue schedules recomposition of everything that read this state.
 */
internal fun setSelectedTabIndex(state: MutableIntState, value: Int) {
	state.intValue = value
}

// The bottom bar starts visible.
internal fun newBottomNavVisibleState(): MutableState<Boolean> {
	return mutableStateOf(true)
}

private fun bottomNavVisibleValue(state: MutableState<Boolean>): Boolean {
	return state.value
}

internal fun setBottomNavVisible(state: MutableState<Boolean>, value: Boolean) {
	state.value = value
}

/**
 * For example, with the stack at MyActivity then Calendar, choosing Mail pops Calendar while
 * saving its state and pushes Mail. Choosing Calendar later brings back its saved stack.
 */
internal fun navigateTopLevel(navController: NavHostController, destination: Destinations) {
	navController.navigate(destination.route) {
		// Pop back to the MyActivity route, saving and restoring per-tab state
		// without stacking duplicate destinations.
		popUpTo(MyActivity.route) {
			saveState = true
		}
		// Selecting the tab that is already current does not push a second copy of it.
		launchSingleTop = true
		// Restores state that an earlier popUpTo with saveState kept for this route.
		restoreState = true
	}
}

/**
 * Registers five routes on the bar's graph, and the caller supplies the shared state holders, the
 * controller and the pending requests.
 */
internal fun NavGraphBuilder.addNavRoutes(
	workspaceApiClient: WorkspaceAPIClient,
	eventsRepository: EventsRepository,
	conversationStateStore: ConversationStateStore,
	isBottomNavVisible: MutableState<Boolean>,
	bottomBarNavController: NavHostController,
	selectedTabIndex: MutableIntState,
	pendingPushNavigation: PushNavigationRequest?,
	onPushNavigationHandled: () -> Unit,
	pendingDeepLink: WorkspaceDeepLink?,
	onDeepLinkHandled: () -> Unit,
	pendingShareRequest: IncomingShareRequest?,
	onShareRequestHandled: () -> Unit,
	pushDeviceRegistrationManager: PushDeviceRegistrationManager
) {
	composable(route = MyActivity.route) {
		// Called in composition, so it reruns on each recomposition and keeps index 0 while this
		// route is shown.
		setSelectedTabIndex(selectedTabIndex, 0)
		// Pending push, deep-link and share requests go only to the Chat route, so this tab never
		// consumes them and leaves them for Chat to handle.
		ChatNavigation(
			workspaceApiClient = workspaceApiClient,
			eventsRepository = eventsRepository,
			conversationStateStore = conversationStateStore,
			pendingPushNavigation = null,
			onPushNavigationHandled = {},
			pendingDeepLink = null,
			onDeepLinkHandled = {},
			pendingIncomingShare = null,
			onIncomingShareHandled = {},
			onBottomNavigationVisibilityChange = remember(isBottomNavVisible) {
				{ visible -> setBottomNavVisible(isBottomNavVisible, visible) }
			},
			startDestination = ChatFlow.Activity,
			onOpenChats = remember(bottomBarNavController) {
				{ navigateTopLevel(bottomBarNavController, Chat) }
			}
		)
	}
	// No startDestination is passed here, so ChatNavigation uses its default start destination.
	composable(route = Chat.route) {
		setSelectedTabIndex(selectedTabIndex, 1)
		ChatNavigation(
			workspaceApiClient = workspaceApiClient,
			eventsRepository = eventsRepository,
			conversationStateStore = conversationStateStore,
			pendingPushNavigation = pendingPushNavigation,
			onPushNavigationHandled = onPushNavigationHandled,
			pendingDeepLink = pendingDeepLink,
			onDeepLinkHandled = onDeepLinkHandled,
			pendingIncomingShare = pendingShareRequest,
			onIncomingShareHandled = onShareRequestHandled,
			onBottomNavigationVisibilityChange = remember(isBottomNavVisible) {
				{ visible -> setBottomNavVisible(isBottomNavVisible, visible) }
			}
		)
	}
	composable(route = Calendar.route) {
		// Keyed on Unit, this runs once each time the destination enters composition, not on every
		// recomposition.
		LaunchedEffect(Unit) {
			setBottomNavVisible(isBottomNavVisible, true)
		}
		// This runs on every recomposition; the index follows tab order, with 0 for MyActivity, 1
		// for Chat, 2 for Calendar and 3 for Mail.
		setSelectedTabIndex(selectedTabIndex, 2)
		WorkspaceComingSoonScreen(destination = ComingSoonDestination.CALENDAR)
	}
	// Follows the same pattern as Calendar, with index 3 and the mail placeholder.
	composable(route = Mail.route) {
		LaunchedEffect(Unit) {
			setBottomNavVisible(isBottomNavVisible, true)
		}
		setSelectedTabIndex(selectedTabIndex, 3)
		WorkspaceComingSoonScreen(destination = ComingSoonDestination.MAIL)
	}
	// The route's AnimatedContentScope and NavBackStackEntry are passed as this and it, along with
	// the bar's controller for tab switches.
	composable(route = Profile.route) {
		profileDestination(
			isBottomNavVisible,
			workspaceApiClient,
			eventsRepository,
			pushDeviceRegistrationManager,
			conversationStateStore,
			selectedTabIndex,
			bottomBarNavController,
			this,
			it,
		)
	}
}
