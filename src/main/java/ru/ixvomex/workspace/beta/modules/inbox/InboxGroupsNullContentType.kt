/*
 * Stateless singleton function that ignores its argument and returns null as the content type.
 */
package ru.ixvomex.workspace.beta.modules.inbox

internal object InboxGroupsNullContentType : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}
