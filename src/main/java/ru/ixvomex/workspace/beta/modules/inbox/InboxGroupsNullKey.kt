/*
 * Stateless singleton function that ignores its argument and returns null as every item's key.
 */
package ru.ixvomex.workspace.beta.modules.inbox

internal object InboxGroupsNullKey : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}
