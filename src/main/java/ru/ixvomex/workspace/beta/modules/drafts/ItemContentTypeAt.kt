package ru.ixvomex.workspace.beta.modules.drafts

/**
 * Turns a content-type function that takes an item into one that takes an index, by first reading
 * the item at that index in items.
 */
internal class ItemContentTypeAt(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
