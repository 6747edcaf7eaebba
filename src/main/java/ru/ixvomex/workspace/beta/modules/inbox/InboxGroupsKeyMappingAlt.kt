/*
 * Maps an index to key(items[index]), so an index outside the list fails in the lookup.
 */
package ru.ixvomex.workspace.beta.modules.inbox

internal class InboxGroupsKeyMappingAlt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
