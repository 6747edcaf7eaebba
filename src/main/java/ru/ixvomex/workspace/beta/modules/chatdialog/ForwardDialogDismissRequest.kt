/*
 * Same as DismissForwardAction: a no-argument callback that calls dismissForward on the held view
 * model.
 */
package ru.ixvomex.workspace.beta.modules.chatdialog

internal class ForwardDialogDismissRequest(
    private val viewModel: ChatDialogViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.dismissForward()
    }
}
