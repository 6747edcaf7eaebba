/*
 * Registers the chat section's typed routes on a NavGraphBuilder and maps each ChatFlow
 * destination to the composable shown for it. The caller supplies one ChatViewModel, one
 * NavHostController and shared data sources. The same ChatViewModel instance goes to Activity,
 * ChatList, Inbox and Feed, and to several helper-built screens, so their chat state is shared.
 * Activity, ChatList, Inbox and Feed report bottom navigation as visible on entry. The other
 * routes delegate to helper functions that get the back stack entry, and some also get the
 * destination's animation scope.
 */
package ru.ixvomex.workspace.beta

import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import ru.ixvomex.workspace.beta.data.ConversationStateStore
import ru.ixvomex.workspace.beta.data.EventsRepository
import ru.ixvomex.workspace.beta.data.remote.WorkspaceAPIClient
import ru.ixvomex.workspace.beta.modules.activity.MyActivityScreen
import ru.ixvomex.workspace.beta.modules.chatchannels.ChatScreen
import ru.ixvomex.workspace.beta.modules.chatchannels.ChatViewModel
import ru.ixvomex.workspace.beta.modules.feed.FeedScreen
import ru.ixvomex.workspace.beta.modules.feed.FeedViewModel
import ru.ixvomex.workspace.beta.modules.feed.MessageTimelineKind
import ru.ixvomex.workspace.beta.modules.inbox.InboxScreen

// Builds the chat navigation graph: each route is registered with its screen.
internal fun NavGraphBuilder.chatNavigationGraph(
    onBottomNavigationVisibilityChange: (Boolean) -> Unit,
    chatViewModel: ChatViewModel,
    nav: NavHostController,
    onOpenChats: (() -> Unit)?,
    client: WorkspaceAPIClient,
    userViewModel: UserViewModel,
    eventsRepository: EventsRepository,
    conversationStateStore: ConversationStateStore
) {
    composable<ChatFlow.Activity> {
        // LaunchedEffect(Unit) runs once each time this destination enters composition, not on
        // every recomposition, so onBottomNavigationVisibilityChange fires once per visit.
        LaunchedEffect(Unit) { onBottomNavigationVisibilityChange(true) }
        // When onOpenChats is null, leaving Activity falls back to opening ChatList.
        MyActivityScreen(
            chatVm = chatViewModel,
            nav = nav,
            onOpenChats = onOpenChats ?: { nav.navigate(ChatFlow.ChatList) }
        )
    }

    // ChatList and Inbox reuse the outer chatViewModel instead of creating their own, so both
    // screens read and change the same instance.
    composable<ChatFlow.ChatList> {
        LaunchedEffect(Unit) { onBottomNavigationVisibilityChange(true) }
        ChatScreen(
            vm = chatViewModel,
            nav = nav
        )
    }

    composable<ChatFlow.Inbox> {
        LaunchedEffect(Unit) { onBottomNavigationVisibilityChange(true) }
        InboxScreen(
            vm = chatViewModel,
            nav = nav
        )
    }

    composable<ChatFlow.Feed> {
        LaunchedEffect(Unit) { onBottomNavigationVisibilityChange(true) }
        // Inside a composable destination, viewModel() is scoped to this route's
        // NavBackStackEntry, so the FeedViewModel lives while the Feed entry stays on the back
        // stack. The factory is used only when no instance exists yet, and remember keeps the
        // factory object from being rebuilt on each recomposition.
        val feedViewModel: FeedViewModel = viewModel(
            factory = remember {
                FeedViewModelFactory(
                    client,
                    userViewModel,
                    eventsRepository,
                    MessageTimelineKind.FEED
                )
            }
        )
        // FEED is given both to the factory above and to the screen here, so the two values stay
        // equal.
        FeedScreen(
            viewModel = feedViewModel,
            chatViewModel = chatViewModel,
            navController = nav,
            timelineKind = MessageTimelineKind.FEED
        )
    }

    // The lambda's it is this route's NavBackStackEntry. The Starred, Pinned, Mentions and
    // StreamFeed helpers take the same seven arguments in the same order and differ only by route.
    composable<ChatFlow.Starred> {
        chatNavigationStarredFeed(onBottomNavigationVisibilityChange, chatViewModel, nav, client, userViewModel, eventsRepository, it)
    }

    composable<ChatFlow.Pinned> {
        chatNavigationPinnedFeed(onBottomNavigationVisibilityChange, chatViewModel, nav, client, userViewModel, eventsRepository, it)
    }

    composable<ChatFlow.Mentions> {
        chatNavigationMentionsFeed(onBottomNavigationVisibilityChange, chatViewModel, nav, client, userViewModel, eventsRepository, it)
    }

    composable<ChatFlow.StreamFeed> {
        chatNavigationStreamFeed(onBottomNavigationVisibilityChange, chatViewModel, nav, client, userViewModel, eventsRepository, it)
    }

    composable<ChatFlow.Drafts> {
        // Drafts is the only one of these helpers given conversationStateStore in place of
        // eventsRepository.
        chatNavigationDraftsScreen(onBottomNavigationVisibilityChange, chatViewModel, nav, client, userViewModel, conversationStateStore, it)
    }

    composable<ChatFlow.FolderDisplay> {
        // The receiver this is the destination's AnimatedContentScope, passed along with the back
        // stack entry; this route and the four after it get it.
        folderDisplayContent(onBottomNavigationVisibilityChange, chatViewModel, nav, this, it)
    }

    composable<ChatFlow.ChatDialog> {
        chatDialogContent(onBottomNavigationVisibilityChange, nav, client, userViewModel, eventsRepository, conversationStateStore, this, it)
    }

    composable<ChatFlow.ChatTopic> {
        chatTopicsContent(onBottomNavigationVisibilityChange, nav, client, userViewModel, eventsRepository, this, it)
    }

    composable<ChatFlow.ChatUserInfo> {
        // ChatUserInfo and ChannelInfo take neither chatViewModel nor userViewModel; of the shared
        // sources, they get only the client and eventsRepository.
        chatUserInfoContent(onBottomNavigationVisibilityChange, nav, client, eventsRepository, this, it)
    }

    composable<ChatFlow.ChannelInfo> {
        channelInfoContent(onBottomNavigationVisibilityChange, nav, client, eventsRepository, this, it)
    }

}
