/*
 * Adapts viewModel.retryDraftSync() into a reusable () -> Unit callback object.
 */
package ru.ixvomex.workspace.beta.modules.chatdialog

internal class RetryDraftSyncAction(
    private val viewModel: ChatDialogViewModel,
) : Function0<Unit> {

    override fun invoke() {
        viewModel.retryDraftSync()
    }
}
