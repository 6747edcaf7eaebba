/*
 * No-argument callback that forwards each call to the view model's clearAdminError.
 */
package ru.ixvomex.workspace.beta.modules.externalintegrations

internal class ClearAdminErrorAction(
    private val viewModel: ExternalIntegrationsViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.clearAdminError()
}
