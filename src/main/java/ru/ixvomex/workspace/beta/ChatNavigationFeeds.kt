/*
 * Builds the chat graph's feed and drafts destinations, each of which hides the bottom navigation,
 * gets a view model through a remembered factory and renders the matching screen. The starred,
 * pinned, mentions and stream destinations all show FeedScreen and differ only in the
 * MessageTimelineKind passed to both the factory and the screen. The stream destination also reads
 * the stream's uuid and name from the typed route of its back stack entry. The drafts destination
 * builds a DraftsViewModel from the conversation state store and the application context.
 */
package ru.ixvomex.workspace.beta

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.toRoute
import ru.ixvomex.workspace.beta.data.ConversationStateStore
import ru.ixvomex.workspace.beta.data.EventsRepository
import ru.ixvomex.workspace.beta.data.remote.WorkspaceAPIClient
import ru.ixvomex.workspace.beta.modules.chatchannels.ChatViewModel
import ru.ixvomex.workspace.beta.modules.drafts.DraftsScreen
import ru.ixvomex.workspace.beta.modules.drafts.DraftsViewModel
import ru.ixvomex.workspace.beta.modules.feed.FeedScreen
import ru.ixvomex.workspace.beta.modules.feed.FeedViewModel
import ru.ixvomex.workspace.beta.modules.feed.MessageTimelineKind

// Destinations of the chat navigation graph: starred, pinned, mentions, stream feeds and drafts.

@Composable
internal fun AnimatedContentScope.chatNavigationStarredFeed(
    onBottomNavigationVisibilityChange: (Boolean) -> Unit,
    chatModel: ChatViewModel,
    controller: NavHostController,
    client: WorkspaceAPIClient,
    userModel: UserViewModel,
    repository: EventsRepository,
    backStackEntry: NavBackStackEntry
) {
    // The effect is keyed on Unit, so onBottomNavigationVisibilityChange(false) runs once each time
    // this destination enters composition, not on every recomposition.
    LaunchedEffect(Unit) { onBottomNavigationVisibilityChange(false) }
    // viewModel returns the FeedViewModel already held by the current ViewModelStoreOwner and
    // calls the factory only when none exists yet; remember keeps one factory instance across
    // recompositions instead of building a new one on each pass.
    val feedVm: FeedViewModel = viewModel(
        factory = remember {
            FeedViewModelFactory(
                client = client,
                userViewModel = userModel,
                repository = repository,
                timelineKind = MessageTimelineKind.STARRED
            )
        }
    )

    // The STARRED kind given to the factory is repeated here, so the data the view model loads and
    // the way FeedScreen renders it refer to the same timeline.
    FeedScreen(
        viewModel = feedVm,
        chatViewModel = chatModel,
        navController = controller,
        timelineKind = MessageTimelineKind.STARRED,
    )
}

@Composable
internal fun AnimatedContentScope.chatNavigationPinnedFeed(
    onBottomNavigationVisibilityChange: (Boolean) -> Unit,
    chatModel: ChatViewModel,
    controller: NavHostController,
    client: WorkspaceAPIClient,
    userModel: UserViewModel,
    repository: EventsRepository,
    backStackEntry: NavBackStackEntry
) {
    // Hides the bottom navigation on entry, as the other destinations do.
    LaunchedEffect(Unit) { onBottomNavigationVisibilityChange(false) }
    val feedVm: FeedViewModel = viewModel(
        factory = remember {
            // Built like the starred factory, but for the PINNED timeline.
            FeedViewModelFactory(
                client = client,
                userViewModel = userModel,
                repository = repository,
                timelineKind = MessageTimelineKind.PINNED
            )
        }
    )

    // Must pass the same PINNED kind that the factory received.
    FeedScreen(
        viewModel = feedVm,
        chatViewModel = chatModel,
        navController = controller,
        timelineKind = MessageTimelineKind.PINNED,
    )
}

@Composable
internal fun AnimatedContentScope.chatNavigationMentionsFeed(
    onBottomNavigationVisibilityChange: (Boolean) -> Unit,
    chatModel: ChatViewModel,
    controller: NavHostController,
    client: WorkspaceAPIClient,
    userModel: UserViewModel,
    repository: EventsRepository,
    backStackEntry: NavBackStackEntry
) {
    LaunchedEffect(Unit) { onBottomNavigationVisibilityChange(false) }
    val feedVm: FeedViewModel = viewModel(
        factory = remember {
            // Built like the other feed factories, but for the MENTIONS timeline.
            FeedViewModelFactory(
                client = client,
                userViewModel = userModel,
                repository = repository,
                timelineKind = MessageTimelineKind.MENTIONS
            )
        }
    )

    FeedScreen(
        viewModel = feedVm,
        chatViewModel = chatModel,
        navController = controller,
        timelineKind = MessageTimelineKind.MENTIONS,
    )
}

@Composable
internal fun AnimatedContentScope.chatNavigationStreamFeed(
    onBottomNavigationVisibilityChange: (Boolean) -> Unit,
    chatModel: ChatViewModel,
    controller: NavHostController,
    client: WorkspaceAPIClient,
    userModel: UserViewModel,
    repository: EventsRepository,
    backStackEntry: NavBackStackEntry
) {
    LaunchedEffect(Unit) { onBottomNavigationVisibilityChange(false) }
    // toRoute decodes the ChatFlow.StreamFeed arguments stored in the back stack entry; streamUuid
    // both keys the factory and is passed to the screen, while streamName is used only for
    // display.
    val streamFeed = backStackEntry.toRoute<ChatFlow.StreamFeed>()
    val feedVm: FeedViewModel = viewModel(
        // The factory is recreated only when the opened stream changes.
        factory = remember(streamFeed.streamUuid) {
            FeedViewModelFactory(
                client = client,
                userViewModel = userModel,
                repository = repository,
                timelineKind = MessageTimelineKind.STREAM,
                streamUuid = streamFeed.streamUuid
            )
        }
    )

    // Only the stream feed passes streamName and streamUuid; the starred, pinned and mentions
    // feeds call FeedScreen without them.
    FeedScreen(
        viewModel = feedVm,
        chatViewModel = chatModel,
        navController = controller,
        timelineKind = MessageTimelineKind.STREAM,
        streamName = streamFeed.streamName,
        streamUuid = streamFeed.streamUuid,
    )
}

@Composable
internal fun AnimatedContentScope.chatNavigationDraftsScreen(
    onBottomNavigationVisibilityChange: (Boolean) -> Unit,
    chatModel: ChatViewModel,
    controller: NavHostController,
    client: WorkspaceAPIClient,
    userModel: UserViewModel,
    store: ConversationStateStore,
    backStackEntry: NavBackStackEntry
) {
    LaunchedEffect(Unit) { onBottomNavigationVisibilityChange(false) }
    // The application context is taken rather than the activity, so the factory and the view model
    // it creates hold no reference to an Activity, which a ViewModel can outlive across
    // configuration changes.
    val appContext = LocalContext.current.applicationContext
    val draftsVm: DraftsViewModel = viewModel(
        factory = remember(appContext) {
            DraftsViewModelFactory(
                client = client,
                userViewModel = userModel,
                conversationStateStore = store,
                context = appContext
            )
        }
    )
    // DraftsScreen receives the shared chat view model and the nav controller along with its own
    // drafts view model.
    DraftsScreen(viewModel = draftsVm, chatViewModel = chatModel, navController = controller)
}
