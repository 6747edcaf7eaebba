/*
 * Callback bound to one message that toggles its selection state in the view model on each call.
 */
package ru.ixvomex.workspace.beta.modules.chatdialog

import ru.ixvomex.workspace.beta.data.remote.dto.MessageResponse

internal class ToggleMessageSelection(
    private val viewModel: ChatDialogViewModel,
    private val message: MessageResponse,
) : () -> Unit {
    override fun invoke() = viewModel.toggleMessageSelection(message)
}
