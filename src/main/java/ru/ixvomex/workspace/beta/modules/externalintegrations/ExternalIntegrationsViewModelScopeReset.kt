/*
 * Wipes errors, notices, access levels and cached provider data, then reloads the given scope, or
 * goes idle when there is none.
 */
package ru.ixvomex.workspace.beta.modules.externalintegrations

internal suspend fun ExternalIntegrationsViewModel.resetForScope(scopeId: String?) {
    _error.value = null
    _notice.value = null
    _activeAction.value = null
    // Access falls back to UNKNOWN so that permissions from the previous scope are not shown for
    // the new one.
    _ownerAccess.value = ExternalOwnerIntegrationAccess.UNKNOWN
    _adminAccess.value = ExternalProviderAdminAccess.UNKNOWN
    _providerPolicy.value = null
    _providerHealth.value = null
    _bridgeInstances.value = null
    _adminError.value = null
    if (scopeId == null) {
        _loadStatus.value = ExternalIntegrationsLoadStatus.IDLE
    } else {
        refreshScope(scopeId, resetVisibleState = true)
    }
}
