/*
 * Returns the data source's bridge instance list directly and touches no view-model state.
 */
package ru.ixvomex.workspace.beta.modules.externalintegrations

internal suspend fun ExternalIntegrationsViewModel.fetchBridgeInstances() = dataSource.listBridgeInstances()
