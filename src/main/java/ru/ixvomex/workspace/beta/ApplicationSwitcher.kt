/*
 * Decides what fills the screen: a loading spinner, a storage error, a blocking progress screen,
 * the login flow, an account chooser for a pending deep link or push request, or the workspace
 * itself. It reads the token, account and URL flows from the user state model held in a
 * composition local. Pending deep links and push requests are matched against the stored accounts.
 * When a single target is found and it is not active, a launched effect switches to it and records
 * any failure so the switch is not retried. Only after both requests are settled does the keyed
 * workspace receive them and their handled callbacks.
 */
package ru.ixvomex.workspace.beta

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import ru.ixvomex.workspace.beta.data.ConversationStateStore
import ru.ixvomex.workspace.beta.data.EventsRepository
import ru.ixvomex.workspace.beta.data.navigation.WorkspaceDeepLink
import ru.ixvomex.workspace.beta.data.push.PushDeviceRegistrationManager
import ru.ixvomex.workspace.beta.data.push.PushNavigationRequest
import ru.ixvomex.workspace.beta.data.push.resolvePushAccountTarget
import ru.ixvomex.workspace.beta.data.remote.WorkspaceAPIClient
import ru.ixvomex.workspace.beta.modules.login.LocalLoginProcessState
import ru.ixvomex.workspace.beta.modules.login.LoginProcessStateViewModel
import ru.ixvomex.workspace.beta.modules.share.IncomingShareRequest
import ru.ixvomex.workspace.beta.ui.theme.LocalWorkspaceColorsPalette

// Picks the screen to show from the account, login and navigation state.
@Composable
fun ApplicationSwitcher(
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

    val userStateModel: UserViewModel = LocalUserState.current
    val loginStateModel: LoginProcessStateViewModel = LocalLoginProcessState.current

    val authToken by userStateModel.accessToken.collectAsState()
    val activeAccountId by userStateModel.activeAccountId.collectAsState()
    val uiPreferencesOwnerKey by userStateModel.uiPreferencesOwnerKey.collectAsState()
    val activeAccount by userStateModel.activeAccount.collectAsState()
    val accounts by userStateModel.accounts.collectAsState()
    val baseUrl by userStateModel.baseUrl.collectAsState()
    val isAccessTokenLoaded by userStateModel.isAccessTokenLoaded.collectAsState()
    val initializationError by userStateModel.initializationError.collectAsState()

    // True while a token exists but no account is active, or the UI preferences still belong to
    // another owner key. For example, a token with activeAccountId "b" and uiPreferencesOwnerKey
    // "a" gives true until the owner key becomes "b".
    val isAccountSwitchInProgress = authToken != null &&
        (activeAccountId == null || uiPreferencesOwnerKey != activeAccountId)

    // Keyed on the token, so the clear runs each time the token changes to a non-null value, not
    // on every recomposition.
    LaunchedEffect(key1 = authToken) {
        // reset login process on account loggedIn
        if (authToken != null) {
            loginStateModel.processState.clear()
        }
    }

    // With no keys, the factory is built once while this composable stays in composition; later
    // arguments are not passed into it.
    val viewModelFactory = remember {
        WorkspaceViewModelFactory(
            workspaceApiClient = workspaceApiClient,
            eventsRepository = eventsRepository,
            pushDeviceRegistrationManager = pushDeviceRegistrationManager
        )
    }
    // viewModel returns the existing instance for the current owner, so the factory is only used
    // when none exists yet.
    val workspaceModel: WorkspaceViewModel =
        viewModel(factory = viewModelFactory)

    // Empty when no link is pending; otherwise every stored account the link matches.
    val deepLinkMatches = pendingDeepLink?.let { deepLink ->
        accounts.filter(deepLink::matches)
    }.orEmpty()
    // singleOrNull gives a target only when exactly one account matches; zero or several matches
    // leave it null, so the chooser screen handles the choice.
    val deepLinkTargetAccount = deepLinkMatches.singleOrNull()
    val deepLinkAccountId = deepLinkTargetAccount?.accountId
    // Keyed on the pending link, so a new link resets the failure flag and gets its own switch
    // attempt.
    var deepLinkSwitchFailed by remember(pendingDeepLink) { mutableStateOf(false) }
    val isDeepLinkSwitchPending = pendingDeepLink != null &&
        deepLinkTargetAccount != null &&
        !deepLinkSwitchFailed &&
        activeAccountId != deepLinkAccountId

    // Relaunched when the link, its target or the active account changes. The condition is checked
    // again inside, so a relaunch after a successful switch does nothing because the ids then
    // match.
    LaunchedEffect(
        pendingDeepLink,
        deepLinkAccountId,
        activeAccountId
    ) {
        if (isDeepLinkSwitchPending) {
            // The !! holds because the pending flag requires a non-null target. A false result
            // marks the switch failed, which clears the pending flag and shows
            // DeepLinkAccountScreen instead of retrying.
            deepLinkSwitchFailed = !userStateModel.switchAccountAndWait(deepLinkAccountId!!)
        }
    }

    // Accounts offered on the chooser; the target itself comes from resolvePushAccountTarget
    // below.
    val pushMatches = pendingPushNavigation?.let { request ->
        accounts.filter(request::matches)
    }.orEmpty()

    // Account picked on PushAccountScreen, reset to null when a new push request arrives.
    var selectedPushAccountId by remember(pendingPushNavigation) {
        mutableStateOf<String?>(null)
    }
    var pushSwitchFailed by remember(pendingPushNavigation) { mutableStateOf(false) }

    // The user's pick is passed to the resolver together with all stored accounts; null when no
    // push is pending.
    val pushTargetAccount = pendingPushNavigation?.let { request ->
        resolvePushAccountTarget(
            request = request,
            accounts = accounts,
            selectedAccountId = selectedPushAccountId
        )
    }
    val pushTargetAccountId = pushTargetAccount?.accountId

    val isPushSwitchPending = pendingPushNavigation != null &&
        pushTargetAccount != null &&
        !pushSwitchFailed &&
        activeAccountId != pushTargetAccountId
    
    // Same relaunch rule as the deep-link effect: a relaunch once the target is active finds
    // nothing pending.
    LaunchedEffect(
        pendingPushNavigation,
        pushTargetAccountId,
        activeAccountId
    ) {
        if (isPushSwitchPending) {
            // The !! holds because isPushSwitchPending requires a resolved target; a false result
            // stops further automatic attempts for this request.
            pushSwitchFailed = !userStateModel.switchAccountAndWait(pushTargetAccountId!!)
        }
    }

    // False when no account is active or no link is pending; otherwise it is the link's own match
    // against the active account.
    val deepLinkMatchesActiveAccount = activeAccount?.let {
        pendingDeepLink?.matches(it)
    } ?: false

    // The first true branch wins. Loading and storage errors hide everything else, and a switch in
    // progress or a missing token takes precedence over any pending link or push.
    when {
        !isAccessTokenLoaded -> {
            val colors = LocalWorkspaceColorsPalette.current
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(colors.background),
                contentAlignment = Alignment.Center
            ) {
                CircularProgressIndicator()
            }
            return
        }

        initializationError -> {
            val colors = LocalWorkspaceColorsPalette.current
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(colors.background)
                    .padding(32.dp),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = "Безопасное хранилище недоступно. Перезапустите приложение.",
                    color = colors.indicatorRed
                )
            }

            return
        }

        isAccountSwitchInProgress -> {
            // Глобальный блокирующий screen
            FullScreenProgress()
        }

        authToken == null -> {
            LoginNavigation(workspaceApiClient)
        }

        // A deep link is handled before a push request. This shows progress during an automatic
        // switch, or else the chooser limited to the matched accounts.
        pendingDeepLink != null && !deepLinkMatchesActiveAccount -> {
            if (isDeepLinkSwitchPending) {
                FullScreenProgress()
            } else {
                // Connecting an account starts the add flow and then adds the link's base URL only
                // when it has one. Opening the current account calls the handled callback, which
                // lets the flow reach the workspace.
                DeepLinkAccountScreen(
                    link = pendingDeepLink,
                    accounts = deepLinkMatches,
                    onAccountSelected = { accountId ->
                        userStateModel.switchAccountAndWait(accountId)
                    },
                    onConnectAccount = {
                        userStateModel.beginAddAccountAndWait()
                        pendingDeepLink.baseUrl?.let { userStateModel.addBaseUrlAndWait(it) }
                    },
                    onOpenCurrentAccount = onDeepLinkHandled
                )
            }
        }

        // Holds while the push has no resolved target or that target is not the active account;
        // once they match, control falls through to the workspace.
        pendingPushNavigation != null &&
            (pushTargetAccount == null || activeAccountId != pushTargetAccountId) -> {
            if (isPushSwitchPending) {
                FullScreenProgress()
            } else {
                PushAccountScreen(
                    request = pendingPushNavigation,
                    accounts = pushMatches,
                    onAccountSelected = { accountId ->
                        val switched = userStateModel.switchAccountAndWait(accountId)
                        if (switched) {
                            // Stored only on success, so the resolver then targets the chosen
                            // account and the cleared failure flag no longer blocks. On failure
                            // the state is kept and false is returned to the screen.
                            selectedPushAccountId = accountId
                            pushSwitchFailed = false
                        }

                        switched
                    },
                    onConnectAccount = {
                        userStateModel.beginAddAccountAndWait()
                        userStateModel.addBaseUrlAndWait(pendingPushNavigation.realmUrl)
                    },
                    onOpenCurrentAccount = onPushNavigationHandled
                )
            }
        }

        // keyed by account so the workspace UI is rebuilt per account
        else -> key(activeAccountId ?: baseUrl) {
            // Any link or push still pending here matches the active account, so the workspace
            // gets them along with their handled callbacks.
            WorkspaceApp(
                viewModel = workspaceModel,
                workspaceApiClient = workspaceApiClient,
                eventsRepository = eventsRepository,
                pushDeviceRegistrationManager = pushDeviceRegistrationManager,
                conversationStateStore = conversationStateStore,
                pendingPushNavigation = pendingPushNavigation,
                onPushNavigationHandled = onPushNavigationHandled,
                pendingDeepLink = pendingDeepLink,
                onDeepLinkHandled = onDeepLinkHandled,
                pendingIncomingShare = pendingIncomingShare,
                onIncomingShareHandled = onIncomingShareHandled
            )
        }
    }
}
