/*
 * Adapts a per-item key function to take a list index, applying key to items[index].
 */
package ru.ixvomex.workspace.beta.modules.inbox

internal class InboxGroupsKeyMapping(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
