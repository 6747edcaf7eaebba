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
private fun NavGraphBuilder.chatNavigationGraph(
    onRouteShown: (ChatFlow) -> Unit,
    chatViewModel: ChatViewModel,
    nav: NavHostController,
    onExitChat: (() -> Unit)?,
    client: WorkspaceAPIClient,
    userViewModel: UserViewModel,
    eventsRepository: EventsRepository,
    conversationState: ConversationStateStore
) {
    composable<ChatFlow.Activity> {
        // LaunchedEffect(Unit) runs once each time this destination enters composition, not on
        // every recomposition, so onRouteShown fires once per visit.
        LaunchedEffect(Unit) { onRouteShown(ChatFlow.Activity) }
        // When onExitChat is null, leaving Activity falls back to opening ChatList.
        MyActivityScreen(
            chatVm = chatViewModel,
            nav = nav,
            onExit = onExitChat ?: { nav.navigate(ChatFlow.ChatList) }
        )
    }

    composable<ChatFlow.ChatList> {
        LaunchedEffect(Unit) { onRouteShown(ChatFlow.ChatList) }
        ChatScreen(
            vm = chatViewModel,
            nav = nav
        )
    }

    composable<ChatFlow.Inbox> {
        LaunchedEffect(Unit) { onRouteShown(ChatFlow.Inbox) }
        InboxScreen(
            vm = chatViewModel,
            nav = nav
        )
    }

    composable<ChatFlow.Feed> {
        LaunchedEffect(Unit) { onRouteShown(ChatFlow.Feed) }
        // Inside composable(), viewModel() is scoped to this destination's back stack entry, so
        // each Feed entry gets its own FeedViewModel while chatViewModel is shared by every route.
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
        // The kind passed here must match the FEED kind given to the factory above.
        FeedScreen(
            feedViewModel = feedViewModel,
            chatViewModel = chatViewModel,
            nav = nav,
            kind = MessageTimelineKind.FEED
        )
    }

    composable<ChatFlow.Starred> {
        // Route helpers receive the AnimatedContentScope (this) and the NavBackStackEntry (it) to
        // read route arguments and run transitions.
        chatStarredScreen(onRouteShown, chatViewModel, nav, client, userViewModel, eventsRepository, this, it)
    }

    composable<ChatFlow.Pinned> {
        chatPinnedScreen(onRouteShown, chatViewModel, nav, client, userViewModel, eventsRepository, this, it)
    }

    composable<ChatFlow.Mentions> {
        chatMentionsScreen(onRouteShown, chatViewModel, nav, client, userViewModel, eventsRepository, this, it)
    }

    composable<ChatFlow.StreamFeed> {
        chatStreamFeedScreen(onRouteShown, chatViewModel, nav, client, userViewModel, eventsRepository, this, it)
    }

    composable<ChatFlow.Drafts> {
        chatDraftsScreen(onRouteShown, chatViewModel, nav, client, userViewModel, conversationState, this, it)
    }

    composable<ChatFlow.FolderDisplay> {
        chatFolderDisplayScreen(onRouteShown, chatViewModel, nav, this, it)
    }

    composable<ChatFlow.ChatDialog> {
        chatDialogScreen(onRouteShown, nav, client, userViewModel, eventsRepository, conversationState, this, it)
    }

    composable<ChatFlow.ChatTopic> {
        chatTopicScreen(onRouteShown, nav, client, userViewModel, eventsRepository, this, it)
    }

    composable<ChatFlow.ChatUserInfo> {
        chatUserInfoScreen(onRouteShown, nav, client, eventsRepository, this, it)
    }

    composable<ChatFlow.ChannelInfo> {
        channelInfoScreen(onRouteShown, nav, client, eventsRepository, this, it)
    }

}
