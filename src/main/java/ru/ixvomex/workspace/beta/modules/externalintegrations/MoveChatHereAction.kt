/*
 * Callback bound to one chat that passes it to the view model's moveChatHere each time it runs.
 */
package ru.ixvomex.workspace.beta.modules.externalintegrations

import ru.ixvomex.workspace.beta.data.remote.dto.ExternalChatResponse

internal class MoveChatHereAction(
    private val viewModel: ExternalIntegrationsViewModel,
    private val chat: ExternalChatResponse,
) : () -> Unit {
    override fun invoke() = viewModel.moveChatHere(chat)
}
