/*
 * Maps an external chat response to its uuid, for use as a key selector function.
 */
package ru.ixvomex.workspace.beta.modules.externalintegrations

import ru.ixvomex.workspace.beta.data.remote.dto.ExternalChatResponse

internal object ChatUuidGetter : (ExternalChatResponse) -> String {
    override fun invoke(chat: ExternalChatResponse): String = chat.uuid
}
