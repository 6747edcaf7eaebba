/*
 * Callback object that calls submitForward on the held view model each time it is invoked.
 */
package ru.ixvomex.workspace.beta.modules.chatdialog

internal class SubmitForwardAction(
    private val viewModel: ChatDialogViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.submitForward()
    }
}
