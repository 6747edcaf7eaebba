/*
 * Decides whether the catalog query state can be used. Settled states always count as ready, while
 * idle or loading states count only when a deep link resolves from cached data.
 */
package ru.ixvomex.workspace.beta

import ru.ixvomex.workspace.beta.data.navigation.WorkspaceDeepLink
import ru.ixvomex.workspace.beta.modules.chatchannels.ChatViewModel
import ru.ixvomex.workspace.beta.modules.chooseserver.QueryState

private suspend fun isCatalogStateReady(
    state: QueryState,
    deepLink: WorkspaceDeepLink?,
    chatViewModel: ChatViewModel
): Boolean {
    // For example, Loading with a null deep link gives false without asking the view model, and
    // any state other than Idle or Loading gives true.
    return when (state) {
        is QueryState.Idle, is QueryState.Loading -> deepLink != null && chatViewModel.resolveCachedDeepLinkNavigation(deepLink) != null
        else -> true
    }
}
