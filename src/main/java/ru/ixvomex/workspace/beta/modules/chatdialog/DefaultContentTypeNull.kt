/*
 * Supplies a content-type function that ignores its item and always returns null.
 */
package ru.ixvomex.workspace.beta.modules.chatdialog

internal object DefaultContentTypeNull : (Any) -> Void? {
    override fun invoke(item: Any): Void? = null
}
