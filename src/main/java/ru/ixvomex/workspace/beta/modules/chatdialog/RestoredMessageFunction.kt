/*
 * Exposes the view model's cached lookup as a function from message uuid to the cached message, or
 * null.
 */
package ru.ixvomex.workspace.beta.modules.chatdialog

import ru.ixvomex.workspace.beta.data.remote.dto.MessageResponse

private class RestoredMessageFunction(
    private val viewModel: ChatDialogViewModel
) : Function1<String, MessageResponse?> {
    override fun invoke(uuid: String): MessageResponse? =
        viewModel.cachedMessageByUuid(uuid)
}
