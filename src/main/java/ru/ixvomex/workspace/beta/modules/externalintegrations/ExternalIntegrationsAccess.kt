package ru.ixvomex.workspace.beta.modules.externalintegrations

/** Whether the signed-in user may use external integrations; UNKNOWN until the accounts load. */
enum class ExternalOwnerIntegrationAccess {
    UNKNOWN,
    ALLOWED,
    /** The server refused (403): the provider is disabled or suspended, or the user may not use it. */
    DENIED,
}

/** Whether the signed-in user administers the provider; UNKNOWN until the policy loads. */
enum class ExternalProviderAdminAccess {
    UNKNOWN,
    ADMIN,
    /** The server refused the policy (403); the admin section stays hidden. */
    NOT_ADMIN,
}

/** How far the load of the current scope got. */
enum class ExternalIntegrationsLoadStatus {
    IDLE,
    LOADING,
    LOADED,
    ERROR,
}

/** Bridge instances that need attention come first: failed, then paused, then the rest. */
internal fun externalBridgeStatusSortRank(status: String): Int = when (status) {
    "failed" -> 0
    "paused" -> 1
    "restarting" -> 2
    "running" -> 3
    else -> 4
}
