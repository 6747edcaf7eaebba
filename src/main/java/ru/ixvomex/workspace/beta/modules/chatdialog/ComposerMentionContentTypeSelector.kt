package ru.ixvomex.workspace.beta.modules.chatdialog

/**
 * Maps a list index to the content type of the suggestion at that index.
 */
class ComposerMentionContentTypeSelector(private val contentType: Function1<ComposerMentionSuggestion, Any?>,
                                         private val items: List<ComposerMentionSuggestion>) : Function1<Int, Any?> {
    /**
     * index must be valid for items; otherwise this throws before contentType runs.
     */
    override fun invoke(index: Int): Any? {
        return contentType.invoke(items[index])
    }
}
