/*
 * Returns provider health straight from the data source and leaves view-model state untouched.
 */
package ru.ixvomex.workspace.beta.modules.externalintegrations

internal suspend fun ExternalIntegrationsViewModel.fetchProviderHealth() = dataSource.getProviderHealth()
