/*
 * Content-type function that ignores its argument and always returns null.
 */
package ru.ixvomex.workspace.beta.modules.chatdialog

object ComposerMentionNoContentType : Function1<Any?, Any?> {
    override fun invoke(it: Any?): Nothing? {
        return null
    }
}
