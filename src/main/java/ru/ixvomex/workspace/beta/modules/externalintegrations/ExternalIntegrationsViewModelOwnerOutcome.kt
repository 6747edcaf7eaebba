/*
 * Suspend extension that returns whatever refreshOwnerIntegrations yields and adds no work of its
 * own.
 */
package ru.ixvomex.workspace.beta.modules.externalintegrations

internal suspend fun ExternalIntegrationsViewModel.refreshOwnerOutcome() =
    refreshOwnerIntegrations()
