/*
 * Nothing is deselected here. The callback only writes this chat's uuid into shared state, and
 * whoever observes that state does the actual work.
 */
package ru.ixvomex.workspace.beta.modules.externalintegrations

import androidx.compose.runtime.MutableState
import ru.ixvomex.workspace.beta.data.remote.dto.ExternalChatResponse

internal class DeselectChatAction(
    private val chat: ExternalChatResponse,
    private val deselectChatUuid: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        deselectChatUuid.value = chat.uuid
    }
}
