/*
 * Builds the root screen: a status-bar-padded box with an optional realtime connection banner
 * above a navigation host, a bottom tab bar laid over that host, and an incoming-call overlay on
 * top of everything. One effect turns the view model's realtime connection state into banner
 * state. Another effect moves to the Chat route whenever a push, deep link or share request is
 * pending. The requests and their handled callbacks pass unchanged into addNavRoutes, and the
 * selected tab and bottom bar visibility are shared by the route graph and the bottom bar.
 */
package ru.ixvomex.workspace.beta

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.rememberNavController
import kotlinx.coroutines.delay
import ru.ixvomex.workspace.beta.data.ConversationStateStore
import ru.ixvomex.workspace.beta.data.EventsRepository
import ru.ixvomex.workspace.beta.data.navigation.WorkspaceDeepLink
import ru.ixvomex.workspace.beta.data.push.PushDeviceRegistrationManager
import ru.ixvomex.workspace.beta.data.push.PushNavigationRequest
import ru.ixvomex.workspace.beta.data.remote.WorkspaceAPIClient
import ru.ixvomex.workspace.beta.modules.share.IncomingShareRequest
import ru.ixvomex.workspace.beta.ui.IncomingCall
import ru.ixvomex.workspace.beta.ui.theme.localWorkspaceColorsPalette

/**
 * The three pending requests are nullable, and null means there is nothing to open. None of the
 * handled callbacks is invoked here; they are only forwarded to the route graph.
 */
@Composable
fun WorkspaceApp(

    viewModel: WorkspaceViewModel,
    workspaceApiClient: WorkspaceAPIClient,
    eventsRepository: EventsRepository,
    pushDeviceRegistrationManager: PushDeviceRegistrationManager,
    conversationStateStore: ConversationStateStore,
    pendingPushNavigation: PushNavigationRequest?,
    onPushNavigationHandled: () -> Unit,
    pendingDeepLink: WorkspaceDeepLink?,
    onDeepLinkHandled: () -> Unit,

    pendingIncomingShare: IncomingShareRequest?,
    onIncomingShareHandled: () -> Unit
) {
    val appColors = localWorkspaceColorsPalette.current
    val navController = rememberNavController()
    val context = LocalContext.current
    val currentCall = viewModel.currentCallMessage.collectAsState()
    val realtimeConnectionState = viewModel.realtimeConnectionState.collectAsState()
    // Plain remember, not saved, so after recreation the banner starts hidden until the effect
    // below sets it again.
    val connectionBanner =
        remember { mutableStateOf<RealtimeConnectionBannerState?>(null) }
    // Both states survive configuration changes through rememberSaveable and are changed by the
    // tab click handlers and the routes.
    val selectedTab = rememberSaveable { newSelectedTabIndexState() }
    val isBottomNavVisible = rememberSaveable { newBottomNavVisibleState() }
    // The effect is keyed on the connection state, so any new state cancels the running block,
    // including a pending delay. For example, if the state becomes connecting at 0 ms and changes
    // again at 800 ms, the 1500 ms wait is cancelled and the connecting banner is never shown.
    LaunchedEffect(realtimeConnectionState.value) {
        val currentState = connectionBanner.value
        val nextState = realtimeConnectionState.value.realtimeConnectionBannerState()
        // A new "connecting" banner is shown only after a short pause, unless recovery is already on screen.
        if (nextState?.kind == RealtimeConnectionBannerKind.CONNECTING) {
            if (currentState?.kind != RealtimeConnectionBannerKind.RECOVERING) {
                connectionBanner.value = null
                delay(RECONNECTING_BANNER_DELAY_MS)
            }
        }
        // A null result hides the banner.
        connectionBanner.value = nextState
    }
    // The share request is keyed by its requestId rather than the whole object, so a new share
    // object with the same id does not start this effect again.
    LaunchedEffect(pendingPushNavigation, pendingDeepLink, pendingIncomingShare?.requestId) {
        val shouldOpenChat = pendingPushNavigation != null ||
            pendingDeepLink != null ||
            pendingIncomingShare != null
        // Already on Chat, its own graph takes the request: popping to MyActivity would replace the
        // Chat entry, and the replaced one could consume the request on its way out.
        if (shouldOpenChat && navController.currentDestination?.route != Chat.route) {
            navController.navigate(Chat.route) {
                // Without inclusive, MyActivity stays on the back stack, so back from Chat returns
                // to it; launchSingleTop prevents a second Chat entry.
                popUpTo(MyActivity.route)
                launchSingleTop = true
            }
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(appColors.background)
            .windowInsetsPadding(WindowInsets.statusBars)
    ) {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            connectionBanner.value?.let { banner ->
                WorkspaceConnectionBanner(
                    bannerState = banner,
                    onRetryNow = viewModel::retryRealtimeConnectionNow
                )
            }
            // The weight gives the navigation area whatever height the banner leaves.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
            ) {
                RequestNotificationPermissionIfNeeded()
                val startDestination = MyActivity.route
                // When the bottom bar shows, 102 dp of bottom padding keeps the routes' content
                // from sitting under the overlaid bar.
                NavHost(
                    navController = navController,
                    startDestination = startDestination,
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(bottom = if (isBottomNavVisible.value) 102.dp else 0.dp)
                ) {
                    addNavRoutes(
                        workspaceApiClient,
                        eventsRepository,
                        conversationStateStore,
                        isBottomNavVisible,
                        navController,
                        selectedTab,
                        pendingPushNavigation,
                        onPushNavigationHandled,
                        pendingDeepLink,
                        onDeepLinkHandled,
                        pendingIncomingShare,
                        onIncomingShareHandled,
                        pushDeviceRegistrationManager
                    )
                }

                // The bar is drawn after the NavHost in the same Box, so it lies on top of the
                // content, pinned to the bottom.
                if (isBottomNavVisible.value) {
                    WorkspaceBottomNavigation(
                        selectedDestination = selectedTab.intValue,
                        onActivityClick = { selectMyTab(selectedTab, navController) },
                        onChatClick = { selectChatTab(selectedTab, navController) },
                        onCalendarClick = { selectCalendarTab(selectedTab, navController) },
                        onMailClick = { selectMailTab(selectedTab, navController) },
                        onProfileClick = { selectProfileTab(selectedTab, navController) },
                        modifier = Modifier.align(Alignment.BottomCenter)
                    )
                }
            }
        }

        // Drawn last in the outer Box, the call UI covers the banner, the routes and the bottom
        // bar for as long as currentCallMessage is non-null.
        currentCall.value?.let { callMessage ->
            IncomingCall(callMessage, viewModel, context)
        }
    }
}

/**
 * Milliseconds to wait before a fresh connecting banner appears.
 */
private const val RECONNECTING_BANNER_DELAY_MS = 1_500L
