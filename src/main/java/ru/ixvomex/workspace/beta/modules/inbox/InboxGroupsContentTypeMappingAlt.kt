/*
 * Maps an index to contentType(items[index]), so an index outside the list fails in the lookup.
 */
package ru.ixvomex.workspace.beta.modules.inbox

internal class InboxGroupsContentTypeMappingAlt(
    private val contentType: (Any?) -> Any,
    private val items: List<Any?>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = contentType(items[index])
}
