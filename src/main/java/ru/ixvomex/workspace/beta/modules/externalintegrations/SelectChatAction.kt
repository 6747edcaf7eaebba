/*
 * Callback bound to one chat that passes it to the view model's selectChat each time it runs.
 */
package ru.ixvomex.workspace.beta.modules.externalintegrations

import ru.ixvomex.workspace.beta.data.remote.dto.ExternalChatResponse

internal class SelectChatAction(
    private val viewModel: ExternalIntegrationsViewModel,
    private val chat: ExternalChatResponse,
) : () -> Unit {
    override fun invoke() = viewModel.selectChat(chat)
}
