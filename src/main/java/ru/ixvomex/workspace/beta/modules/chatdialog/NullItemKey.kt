/*
 * Key function that ignores its argument and always returns null.
 */
package ru.ixvomex.workspace.beta.modules.chatdialog

object NullItemKey : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? = null
}
