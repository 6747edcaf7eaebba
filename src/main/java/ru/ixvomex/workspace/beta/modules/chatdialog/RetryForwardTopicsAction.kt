/*
 * Callback object that calls retryForwardTopics on the held view model each time it is invoked.
 */
package ru.ixvomex.workspace.beta.modules.chatdialog

internal class RetryForwardTopicsAction(
    private val viewModel: ChatDialogViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.retryForwardTopics()
    }
}
