/*
 * Turns a list index into the key of that suggestion, so lazy-list items are keyed per suggestion.
 */
package ru.ixvomex.workspace.beta.modules.chatdialog

class ComposerMentionKeySelector(private val key: Function1<ComposerMentionSuggestion, Any>,
                                 private val items: List<ComposerMentionSuggestion>) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key.invoke(items[index])
    }
}
