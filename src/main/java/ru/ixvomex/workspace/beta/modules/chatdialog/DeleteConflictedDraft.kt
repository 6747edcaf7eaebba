/*
 * Wraps the view model's deleteConflictedDraft call as a no-argument callback.
 */
package ru.ixvomex.workspace.beta.modules.chatdialog

internal class DeleteConflictedDraft(
    private val viewModel: ChatDialogViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.deleteConflictedDraft()
}
