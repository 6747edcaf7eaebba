/*
 * Private no-argument callback that clears the view model's message selection.
 */
package ru.ixvomex.workspace.beta.modules.chatdialog

private class ClearMessageSelectionFromDialog(
    private val viewModel: ChatDialogViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.clearMessageSelection()
}
