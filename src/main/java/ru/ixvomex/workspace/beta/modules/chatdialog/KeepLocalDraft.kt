/*
 * Wraps the view model's keepLocalDraft call as a no-argument callback.
 */
package ru.ixvomex.workspace.beta.modules.chatdialog

internal class KeepLocalDraft(
    private val viewModel: ChatDialogViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.keepLocalDraft()
}
