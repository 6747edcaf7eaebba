/*
 * Callback that forwards each invocation to the view model's clearNotice.
 */
package ru.ixvomex.workspace.beta.modules.externalintegrations

internal class ClearNoticeAction(
    private val viewModel: ExternalIntegrationsViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.clearNotice()
}
