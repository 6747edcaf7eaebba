package ru.ixvomex.workspace.beta.modules.externalintegrations

/**
 * Same behaviour as RefreshViewModelAction and RefreshViewModelAction2: calls viewModel.refresh.
 */
internal class RefreshViewModelAction3(
    private val viewModel: ExternalIntegrationsViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.refresh()
    }
}
