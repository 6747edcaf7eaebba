package ru.ixvomex.workspace.beta.data.push

import ru.ixvomex.workspace.beta.data.WorkspaceAccount
import ru.ixvomex.workspace.beta.data.navigation.isSameServer
import ru.ixvomex.workspace.beta.data.navigation.normalizedServerUrl

/**
 * Where a tapped push notification leads: the server it came from ([realmUrl]) and, when known,
 * the chat, topic and message in it. Built only through [fromIntentFields].
 */
data class PushNavigationRequest(
    val realmUrl: String,
    val providerChatKey: String?,
    val topicName: String?,
    val workspaceMessageId: Int?,
) {
    /** True for an account on the server the push came from (same base URL). */
    fun matches(account: WorkspaceAccount): Boolean = isSameServer(realmUrl, account.baseUrl)

    companion object {
        /**
         * Null unless [realmUrl] is an http(s) server URL; blank chat key or topic and a negative
         * message id (-1 = none) count as absent.
         */
        fun fromIntentFields(
            realmUrl: String?,
            providerChatKey: String?,
            topicName: String?,
            workspaceMessageId: Int,
        ): PushNavigationRequest? {
            val realm = realmUrl?.takeIf { normalizedServerUrl(it) != null } ?: return null
            return PushNavigationRequest(
                realmUrl = realm.trim(),
                providerChatKey = providerChatKey?.takeIf { it.isNotBlank() },
                topicName = topicName?.takeIf { it.isNotBlank() },
                workspaceMessageId = workspaceMessageId.takeIf { it >= 0 },
            )
        }
    }
}

/**
 * The account that should open [request]: the one picked by hand ([selectedAccountId]) if it
 * matches, otherwise the only matching account. Null when none or several match and none was
 * picked, so the user chooses or connects one.
 */
fun resolvePushAccountTarget(
    request: PushNavigationRequest,
    accounts: List<WorkspaceAccount>,
    selectedAccountId: String?,
): WorkspaceAccount? {
    val matches = accounts.filter(request::matches)
    return matches.firstOrNull { it.accountId == selectedAccountId } ?: matches.singleOrNull()
}
