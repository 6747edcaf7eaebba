/*
 * No-argument callback that calls dismissForward on the held view model each time it is invoked.
 */
package ru.ixvomex.workspace.beta.modules.chatdialog

internal class DismissForwardAction(
    private val viewModel: ChatDialogViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.dismissForward()
    }
}
