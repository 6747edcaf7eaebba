package ru.ixvomex.workspace.beta.modules.externalintegrations

/**
 * Same behaviour as RefreshViewModelAction and RetryLoadAction: calls viewModel.refresh.
 */
internal class RefreshEmptyAccountsAction(
    private val viewModel: ExternalIntegrationsViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.refresh()
    }
}
