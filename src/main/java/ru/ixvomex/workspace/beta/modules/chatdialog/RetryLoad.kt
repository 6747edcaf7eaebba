package ru.ixvomex.workspace.beta.modules.chatdialog

/**
 * Forwards each call to the view model's retryLoad.
 */
private class RetryLoad(
    private val viewModel: ChatDialogViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.retryLoad()
}
