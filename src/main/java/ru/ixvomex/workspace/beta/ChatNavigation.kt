/*
 * Hosts the chat navigation graph and turns pending push notifications, deep links and incoming
 * shares into navigation on one controller. A push or deep link waits for the activity-scoped
 * ChatViewModel's catalog flows, is resolved to a destination, and is navigated to above the start
 * screen. Its matching handled callback is then called whether or not that worked. An incoming
 * share clears the back stack and shows a dialog over the graph, and picking a target goes through
 * navigateToShareTarget.
 */
package ru.ixvomex.workspace.beta

import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.rememberNavController
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import ru.ixvomex.workspace.beta.data.ConversationStateStore
import ru.ixvomex.workspace.beta.data.EventsRepository
import ru.ixvomex.workspace.beta.data.navigation.WorkspaceDeepLink
import ru.ixvomex.workspace.beta.data.navigation.WorkspaceDeepLinkTarget
import ru.ixvomex.workspace.beta.data.push.PushNavigationRequest
import ru.ixvomex.workspace.beta.data.remote.WorkspaceAPIClient
import ru.ixvomex.workspace.beta.modules.chatchannels.ChatViewModel
import ru.ixvomex.workspace.beta.modules.chatchannels.ResolvedDeepLinkDestination
import ru.ixvomex.workspace.beta.modules.chooseserver.QueryState
import ru.ixvomex.workspace.beta.modules.share.IncomingShareDialog
import ru.ixvomex.workspace.beta.modules.share.IncomingShareDraftTarget
import ru.ixvomex.workspace.beta.modules.share.IncomingShareRequest

// The ChatNavigation composable wires pending push navigation, deep links and incoming shares
// into the chat navigation graph.
@Composable
internal fun ChatNavigation(
    workspaceApiClient: WorkspaceAPIClient,
    eventsRepository: EventsRepository,
    conversationStateStore: ConversationStateStore,
    pendingPushNavigation: PushNavigationRequest?,
    onPushNavigationHandled: () -> Unit,
    pendingDeepLink: WorkspaceDeepLink?,
    onDeepLinkHandled: () -> Unit,
    pendingIncomingShare: IncomingShareRequest?,
    onIncomingShareHandled: () -> Unit,
    onBottomNavigationVisibilityChange: (Boolean) -> Unit,
    startDestination: Any = ChatFlow.ChatList,
    onOpenChats: (() -> Unit)? = null
) {
    // Both effects, the NavHost and the share dialog act on this one remembered controller
    // instance.
    val controller = rememberNavController()
    val model = LocalUserState.current
    // remember has no keys, so the factory keeps the first client, repository and store it saw,
    // and viewModel uses it only when the activity has no ChatViewModel yet.
    val factory =
        remember {
            ChatViewModelFactory(workspaceApiClient, model, eventsRepository, conversationStateStore)
        }
    // Kept by the activity, so the chat list, the inbox and the settings' folder screen share one.
    val chatViewModel: ChatViewModel = viewModel(viewModelStoreOwner = LocalActivity.current as ComponentActivity, factory = factory)

    // Keyed on requestId, so a new share pops the stack again but recomposition with the same
    // request does not. inclusive = false leaves only the start destination under the dialog.
    LaunchedEffect(pendingIncomingShare?.requestId) {
        if (pendingIncomingShare != null) {
            controller.popBackStack(controller.graph.startDestinationId, inclusive = false)
        }
    }

    // Changing either key cancels and restarts this effect. When both are set, only the deep link
    // is resolved and only onDeepLinkHandled is called, so the push stays pending until a later
    // run.
    LaunchedEffect(pendingPushNavigation, pendingDeepLink) {
        val pushNavigation = pendingPushNavigation
        val deepLink = pendingDeepLink
        if (pushNavigation == null && deepLink == null) {
            return@LaunchedEffect
        }
        // Waits until the chat catalog has settled or the link already resolves from the cache.
        val catalogState =
            combine(
                chatViewModel.queryState,
                chatViewModel.streams,
                chatViewModel.streamTopics
            ) { queryState, _, _ ->
                queryState
            }.first { queryState ->
                queryState is QueryState.Success ||
                    queryState is QueryState.Error ||
                    (deepLink != null && chatViewModel.resolveCachedDeepLinkNavigation(deepLink) != null)
            }
        // A deep link is tried against the cache first, then the live lookup, and only for topic
        // targets against persisted data. A push can only yield a Dialog destination.
        val destination: ResolvedDeepLinkDestination? =
            if (deepLink != null) {
                chatViewModel.resolveCachedDeepLinkNavigation(deepLink)
                    ?: chatViewModel.resolveDeepLinkNavigation(deepLink)
                    ?: if (deepLink.target is WorkspaceDeepLinkTarget.Topic) {
                        chatViewModel.resolvePersistedDeepLinkNavigation(deepLink)
                    } else {
                        null
                    }
            } else {
                pushNavigation?.let { request ->
                    chatViewModel.resolvePushNavigation(request)?.let { dialog ->
                        ResolvedDeepLinkDestination.Dialog(dialog)
                    }
                }
            }
        // Both branches reset to the start destination before navigating, so the target sits
        // directly above it. launchSingleTop = false pushes a new entry even when the same route
        // is already on top.
        when (destination) {
            is ResolvedDeepLinkDestination.Dialog -> {
                controller.popBackStack(controller.graph.startDestinationId, inclusive = false)
                controller.navigate(destination.route) {
                    launchSingleTop = false
                }
            }
            is ResolvedDeepLinkDestination.TopicList -> {
                controller.popBackStack(controller.graph.startDestinationId, inclusive = false)
                controller.navigate(destination.route) {
                    launchSingleTop = false
                }
            }
            null -> Unit
        }
        // An error is reported only if the wait ended without Success, nothing resolved, and no
        // action error is already showing, so an existing message is not replaced. For example, an
        // Error catalog plus an unresolvable push reports the notification message.
        if (
            catalogState !is
            QueryState.Success &&
            destination == null &&
            chatViewModel.actionError.value == null
        ) {
            chatViewModel.reportActionError(
                if (deepLink != null) {
                    "Не удалось открыть ссылку: список чатов недоступен"
                } else {
                    "Не удалось открыть уведомление: список чатов недоступен"
                }
            )
        }
        // A handled callback is called on success and failure alike, so a failed request is not
        // retried by this effect.
        if (deepLink != null) {
            onDeepLinkHandled()
        } else {
            onPushNavigationHandled()
        }
    }

    // The popBackStack calls above use graph.startDestinationId, so they return to whatever
    // startDestination is passed here, ChatFlow.ChatList by default.
    NavHost(navController = controller, startDestination = startDestination) {
        chatNavigationGraph(
            onBottomNavigationVisibilityChange,
            chatViewModel,
            controller,
            onOpenChats,
            workspaceApiClient,
            model,
            eventsRepository,
            conversationStateStore
        )
    }
    // The dialog is composed after the NavHost and so draws over it while a share is pending.
    // Dismissing it calls onIncomingShareHandled directly, and the remembered lambda stays stable
    // until the callback or controller changes.
    pendingIncomingShare?.let { shareRequest ->
        val openShareTarget: (IncomingShareDraftTarget) -> Unit =
            remember(onIncomingShareHandled, controller) {
                { target -> navigateToShareTarget(onIncomingShareHandled, controller, target) }
            }
        IncomingShareDialog(
            request = shareRequest,
            viewModel = chatViewModel,
            conversationStateStore =
                conversationStateStore,
            onDismiss = onIncomingShareHandled,
            onNavigateToTarget =
                openShareTarget
        )
    }
}
