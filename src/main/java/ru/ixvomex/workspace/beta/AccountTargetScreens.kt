/*
 * Builds the account-choice screens shown when a push notification or a deep link targets an
 * account, plus a full-screen loading spinner. Both choice screens hand their request or link to
 * AccountDecisionScreen with Russian labels. Title and description switch on whether any matching
 * account was passed, so an empty list asks the user to connect a new account or organization.
 * Selecting and connecting are suspend callbacks, while dismissing is a plain callback.
 */
package ru.ixvomex.workspace.beta

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import ru.ixvomex.workspace.beta.data.WorkspaceAccount
import ru.ixvomex.workspace.beta.data.navigation.WorkspaceDeepLink
import ru.ixvomex.workspace.beta.data.push.PushNavigationRequest
import ru.ixvomex.workspace.beta.ui.theme.LocalWorkspaceColorsPalette

/**
 * These private helpers only read or assign a MutableState's value.
 */
private fun isApplicationSwitcherOpen(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setApplicationSwitcherOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun workspaceVerification(state: MutableState<String?>): String? {
    return state.value
}

private fun isWorkspaceAuthBusy(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setWorkspaceAuthBusy(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}


/**
 * Labels each account as the project name, then a separator, then the display name; a null display
 * name falls back to the login, and a blank login falls back to the user id. For example, project
 * "Core" with no display name and an empty login shows "Core · " followed by the user id.
 */
@Composable
internal fun PushAccountScreen(
    request: PushNavigationRequest,
    accounts: List<WorkspaceAccount>,
    onAccountSelected: suspend (String) -> Boolean,
    onConnectAccount: suspend () -> Unit,
    onOpenCurrentAccount: () -> Unit
) {
    // An empty accounts list means no saved account matches the notification's realm, so the copy
    // asks the user to connect one. A non-empty list means several accounts are possible, and the
    // copy warns against opening a similar chat in another organization.
    AccountDecisionScreen(
        request,
        title = if (accounts.isEmpty()) "Нужен другой аккаунт" else "Выберите аккаунт уведомления",
        description = if (accounts.isEmpty()) {
            "Уведомление пришло из ${request.realmUrl}. Подключите аккаунт этого сервера, чтобы открыть чат."
        } else {
            "На этом сервере сохранено несколько аккаунтов. Выберите нужный, чтобы не открыть похожий чат в другой организации."
        },
        matchingAccounts = accounts,
        accountLabel = { account -> "${account.projectName} · ${account.displayName ?: account.login.ifBlank { account.userId }}" },
        onAccountSelected = onAccountSelected,
        connectLabel = "Подключить аккаунт",
        onConnectAccount = onConnectAccount,
        dismissLabel = "Закрыть уведомление",
        onDismiss = onOpenCurrentAccount
    )
}

/**
 * The palette background fills the whole screen, so nothing underneath shows while the default
 * indeterminate spinner sits centred.
 */
@Composable
internal fun FullScreenProgress() {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(LocalWorkspaceColorsPalette.current.background),
        contentAlignment = Alignment.Center
    ) {
        CircularProgressIndicator()
    }
}

/**
 * Unlike the push screen, labels leave out the project name. They use the display name, then the
 * login, then the project name when the login is blank. Dismissing opens the current account.
 */
@Composable
internal fun DeepLinkAccountScreen(
    link: WorkspaceDeepLink,
    accounts: List<WorkspaceAccount>,
    onAccountSelected: suspend (String) -> Boolean,
    onConnectAccount: suspend () -> Unit,
    onOpenCurrentAccount: () -> Unit
) {
    // When the list is empty, the description names the link's organizationId as the organization
    // to connect.
    AccountDecisionScreen(
        link,
        title = if (accounts.isEmpty()) "Нужна другая организация" else "Выберите аккаунт",
        description = if (accounts.isEmpty()) {
            "Ссылка ведёт в ${link.organizationId}. Подключите эту организацию, чтобы открыть нужный чат."
        } else {
            "Ссылка доступна в нескольких сохранённых аккаунтах."
        },
        matchingAccounts = accounts,
        accountLabel = { account -> account.displayName ?: account.login.ifBlank { account.projectName } },
        onAccountSelected = onAccountSelected,
        connectLabel = "Подключить организацию",
        onConnectAccount = onConnectAccount,
        dismissLabel = "Открыть текущий аккаунт",
        onDismiss = onOpenCurrentAccount
    )
}
