/*
 * Turns a two-argument key function into an index-only key by reading items[index] on each call,
 * so an index outside the list throws.
 */
package ru.ixvomex.workspace.beta.modules.feed

import ru.ixvomex.workspace.beta.data.remote.dto.MessageResponse

internal class FeedMessageItemKey(
    private val key: (Int, MessageResponse) -> Any,
    private val items: List<MessageResponse>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
