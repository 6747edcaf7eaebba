/*
 * Callback that calls the view model's refresh, exactly as RetryLoadAction does.
 */
package ru.ixvomex.workspace.beta.modules.externalintegrations

internal class RefreshViewModelAction(
    private val viewModel: ExternalIntegrationsViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.refresh()
    }
}
