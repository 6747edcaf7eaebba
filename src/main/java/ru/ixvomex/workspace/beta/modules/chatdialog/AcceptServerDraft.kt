package ru.ixvomex.workspace.beta.modules.chatdialog

/**
 * Forwards each call to the view model's acceptServerDraft.
 */
private class AcceptServerDraft(
    private val viewModel: ChatDialogViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.acceptServerDraft()
}
