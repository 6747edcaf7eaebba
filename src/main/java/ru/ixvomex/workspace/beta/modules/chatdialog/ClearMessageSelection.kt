/*
 * Wraps the view model's clearMessageSelection call as a no-argument callback.
 */
package ru.ixvomex.workspace.beta.modules.chatdialog

internal class ClearMessageSelection(
    private val viewModel: ChatDialogViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.clearMessageSelection()
}
