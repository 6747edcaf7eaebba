/*
 * Builds the bodies of the chat navigation destinations and one helper for jumping to a
 * shared-content chat. Every destination first shows the bottom navigation once on entry. Four
 * destinations then decode their typed route from the back stack entry, build a remembered factory
 * from it, obtain a ViewModel through that factory and pass it, with the controller, to the
 * screen. The folder destination instead uses the caller's ChatViewModel. Its callbacks, and the
 * share helper, unwind the back stack to the graph's start destination.
 */
package ru.ixvomex.workspace.beta

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.toRoute
import ru.ixvomex.workspace.beta.data.ConversationStateStore
import ru.ixvomex.workspace.beta.data.EventsRepository
import ru.ixvomex.workspace.beta.data.remote.WorkspaceAPIClient
import ru.ixvomex.workspace.beta.modules.channelinfo.ChannelInfoScreen
import ru.ixvomex.workspace.beta.modules.channelinfo.ChannelInfoViewModel
import ru.ixvomex.workspace.beta.modules.chatchannels.ChatViewModel
import ru.ixvomex.workspace.beta.modules.chatdialog.ChatDialogScreen
import ru.ixvomex.workspace.beta.modules.chatdialog.ChatDialogViewModel
import ru.ixvomex.workspace.beta.modules.chatuserinfo.ChatUserInfoScreen
import ru.ixvomex.workspace.beta.modules.chatuserinfo.ChatUserInfoViewModel
import ru.ixvomex.workspace.beta.modules.profile.FolderDisplayScreen
import ru.ixvomex.workspace.beta.modules.share.IncomingShareDraftTarget
import ru.ixvomex.workspace.beta.modules.topics.TopicsScreen
import ru.ixvomex.workspace.beta.modules.topics.TopicsViewModel

/**
 * Uses the ChatViewModel passed in by the caller rather than creating one, so this destination has
 * no route arguments to decode.
 */
@Composable
internal fun folderDisplayContent(
    onBottomNavigationVisibilityChange: (Boolean) -> Unit,
    chatViewModel: ChatViewModel,
    controller: NavHostController,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry
) {
    // Регистрируем событийный эффект текущего navigation-экрана.
    LaunchedEffect(
        key1 = Unit,
        block = {
            onBottomNavigationVisibilityChange(true)
        }
    )
    // Keyed on controller, so the same lambda instance is reused across recompositions and is
    // rebuilt only when a different controller arrives.
    val onBackClicked: () -> Unit = remember(controller) { { controller.popBackStack() } }
    val onFolderSelected: () -> Unit = remember(controller) {
        {
            // Pops every entry above the start destination and keeps the start itself because
            // inclusive is false; a stack of start, list and folders ends as just start.
            controller.popBackStack(controller.graph.startDestinationId, inclusive = false)
        }
    }
    val onTitleClicked: () -> Unit = remember(controller) {
        {
            // This is the same unwind as for a picked folder, so both actions land on the start
            // destination.
            controller.popBackStack(controller.graph.startDestinationId, inclusive = false)
        }
    }
    FolderDisplayScreen(
        viewModel = chatViewModel,
        onBack = onBackClicked,
        onFolderSelected = onFolderSelected,
        onBackToChats = onTitleClicked
    )
}

@Composable
internal fun chatDialogContent(
    onBottomNavigationVisibilityChange: (Boolean) -> Unit,
    controller: NavHostController,
    client: WorkspaceAPIClient,
    model: UserViewModel,
    repository: EventsRepository,
    store: ConversationStateStore,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry
) {
    // Keyed on Unit, so it runs once when this destination enters composition and not on
    // recompositions.
    LaunchedEffect(
        key1 = Unit,
        block = {
            onBottomNavigationVisibilityChange(true)
        }
    )

    // Rebuilds the typed ChatDialog route from the entry's arguments; these fields feed the
    // factory below.
    val route = entry.toRoute<ChatFlow.ChatDialog>()
    // Has no keys, so the factory and the route values captured in it are fixed for as long as
    // this destination stays in composition.
    val factory = remember {
        ChatDialogViewModelFactory(
            api = client,
            userViewModel = model,
            chatName = route.title,
            chatId = route.chatId,
            topicName = route.topicName,
            topicUuid = route.topicUuid,
            isDm = route.isDirectMessages,
            eventsRepository = repository,
            userId = route.userId,
            focusProviderMessageId = route.focusProviderMessageId,
            focusMessageUuid = route.focusMessageUuid,
            beginForwardMessageUuid = route.beginForwardMessageUuid,
            draftStorageSlot = route.draftStorageSlot,
            conversationStateStore = store
        )
    }

    // Returns the model already held by the current ViewModelStoreOwner if there is one, so the
    // factory runs only on first creation and later route values never reach an existing model.
    val dialogViewModel: ChatDialogViewModel = viewModel(factory = factory)
    ChatDialogScreen(dialogViewModel, controller)
}

@Composable
internal fun chatTopicsContent(
    onBottomNavigationVisibilityChange: (Boolean) -> Unit,
    controller: NavHostController,
    client: WorkspaceAPIClient,
    model: UserViewModel,
    repository: EventsRepository,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry
) {
    LaunchedEffect(
        key1 = Unit,
        block = {
            onBottomNavigationVisibilityChange(true)
        }
    )

    val route = entry.toRoute<ChatFlow.ChatTopic>()
    // The channel name and id come only from the decoded ChatTopic route, so topics load for the
    // channel that opened this destination.
    val factory = remember {
        ChatTopicsViewModelFactory(
            api = client,
            userViewModel = model,
            channelName = route.channelName,
            channelId = route.channelId,
            eventsRepository = repository
        )
    }

    val topicsViewModel: TopicsViewModel = viewModel(factory = factory)
    TopicsScreen(topicsViewModel, controller)
}

@Composable
internal fun chatUserInfoContent(
    onBottomNavigationVisibilityChange: (Boolean) -> Unit,
    controller: NavHostController,
    client: WorkspaceAPIClient,
    repository: EventsRepository,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry
) {
    LaunchedEffect(
        key1 = Unit,
        block = {
            onBottomNavigationVisibilityChange(true)
        }
    )

    val route = entry.toRoute<ChatFlow.ChatUserInfo>()
    // Avatar and email come straight from the route, so the screen gets them without a lookup
    // before the model loads.
    val factory = remember {
        ChatUserInfoViewModelFactory(
            api = client,
            userName = route.userName,
            userId = route.userId,
            userAvatar = route.avatarUrl,
            userEmail = route.email,
            eventsRepository = repository
        )
    }

    val chatUserViewModel: ChatUserInfoViewModel = viewModel(factory = factory)
    ChatUserInfoScreen(chatUserViewModel, controller)
}

@Composable
internal fun channelInfoContent(
    onBottomNavigationVisibilityChange: (Boolean) -> Unit,
    controller: NavHostController,
    client: WorkspaceAPIClient,
    repository: EventsRepository,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry
) {
    LaunchedEffect(
        key1 = Unit,
        block = {
            onBottomNavigationVisibilityChange(true)
        }
    )

    val route = entry.toRoute<ChatFlow.ChannelInfo>()
    // Only the channel id is taken from the route; everything else shown comes through the client
    // and repository.
    val factory = remember {
        ChannelInfoViewModelFactory(
            api = client,
            channelId = route.channelId,
            eventsRepository = repository
        )
    }

    val channelViewModel: ChannelInfoViewModel = viewModel(factory = factory)
    ChannelInfoScreen(channelViewModel, controller)
}

/**
 * Order matters: close runs first, then the stack is unwound, then the dialog is pushed. The chat
 * therefore sits directly above the start destination, and back from it returns there.
 */
internal fun navigateToShareTarget(
    close: () -> Unit,
    navController: NavHostController,
    target: IncomingShareDraftTarget
) {
    close()
    // Clears any screens the user had open, so the shared draft's chat is never stacked on an
    // unrelated flow.
    navController.popBackStack(navController.graph.startDestinationId, inclusive = false)
    // The stream uuid becomes the chatId and userId is null, so the chat is addressed by stream
    // rather than by user.
    navController.navigate(
        ChatFlow.ChatDialog(
            title = target.chatTitle,
            chatId = target.streamUuid,
            topicName = target.topicName,
            topicUuid = target.topicUuid,
            isDirectMessages = target.isDirectMessages,
            userId = null
        )
    )
}
