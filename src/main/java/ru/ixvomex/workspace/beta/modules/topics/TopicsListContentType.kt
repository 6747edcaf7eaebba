/*
 * Turns an item-based content-type function into an index-based one by applying it to the list
 * entry at that index.
 */
package ru.ixvomex.workspace.beta.modules.topics

internal class TopicsListContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
