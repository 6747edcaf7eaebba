/*
 * Adapts a per-item content-type function to take a list index, applying it to items[index].
 */
package ru.ixvomex.workspace.beta.modules.inbox

internal class InboxGroupsContentTypeMapping(
    private val contentType: (Any?) -> Any,
    private val items: List<Any?>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = contentType(items[index])
}
