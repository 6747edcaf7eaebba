/*
 * Supplies the lazy list's content type for each index: every one is null, so all rows share a
 * type. An out-of-range index throws.
 */
package ru.ixvomex.workspace.beta.modules.feed

import ru.ixvomex.workspace.beta.data.remote.dto.MessageResponse

internal class FeedMessageItemContentType(
    private val items: List<MessageResponse>,
) : (Int) -> Any? {
    /**
     * Every index reports a null content type.
     */
    override fun invoke(index: Int): Any? {
        @Suppress("UNUSED_EXPRESSION")
        items[index]
        return null
    }
}
