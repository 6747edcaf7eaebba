/*
 * Callback that forwards each invocation to the view model's clearError.
 */
package ru.ixvomex.workspace.beta.modules.externalintegrations

internal class ClearErrorAction(
    private val viewModel: ExternalIntegrationsViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.clearError()
}
