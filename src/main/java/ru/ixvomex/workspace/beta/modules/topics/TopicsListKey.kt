/*
 * Turns an item-based key function into an index-based one over the given list.
 */
package ru.ixvomex.workspace.beta.modules.topics

internal class TopicsListKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
