/*
 * Key function that returns null whatever item it is given.
 */
package ru.ixvomex.workspace.beta.modules.users

object NullItemKey : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = null
}
