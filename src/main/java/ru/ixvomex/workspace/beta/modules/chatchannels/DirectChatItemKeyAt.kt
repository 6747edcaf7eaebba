/*
 * Turns an element-based key lambda into an index-based one over items.
 */
package ru.ixvomex.workspace.beta.modules.chatchannels

class DirectChatItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<*>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
