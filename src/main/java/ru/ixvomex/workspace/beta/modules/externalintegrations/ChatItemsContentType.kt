/*
 * Turns a per-chat content type function into an index-based one by applying it to the chat at
 * that index; null results pass through.
 */
package ru.ixvomex.workspace.beta.modules.externalintegrations

import ru.ixvomex.workspace.beta.data.remote.dto.ExternalChatResponse

private class ChatItemsContentType(private val contentType: (Any) -> Any?, private val items: List<ExternalChatResponse>) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}
