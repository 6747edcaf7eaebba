/*
 * Wraps the view model's acceptServerDraft call as a no-argument callback.
 */
package ru.ixvomex.workspace.beta.modules.chatdialog

internal class AcceptServerDraft(
    private val viewModel: ChatDialogViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.acceptServerDraft()
}
