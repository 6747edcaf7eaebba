/*
 * Callback that calls the view model's refresh, identical in effect to RefreshViewModelAction.
 */
package ru.ixvomex.workspace.beta.modules.externalintegrations

internal class RetryLoadAction(
    private val viewModel: ExternalIntegrationsViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.refresh()
    }
}
