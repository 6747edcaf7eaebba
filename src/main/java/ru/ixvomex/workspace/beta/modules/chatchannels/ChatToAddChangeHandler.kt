/*
 * Adapts the view model to a stream callback, passing each stream unchanged to onChatToAddChange.
 */
package ru.ixvomex.workspace.beta.modules.chatchannels

import ru.ixvomex.workspace.beta.data.remote.dto.Stream

internal class ChatToAddChangeHandler(
    private val viewModel: ChatViewModel
) : (Stream) -> Unit {
    override fun invoke(stream: Stream) {
        viewModel.onChatToAddChange(stream)
    }
}
