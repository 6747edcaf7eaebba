package ru.ixvomex.workspace.beta.modules.chatdialog

// Maps a list index to the content type of the item at that position.
internal class IndexedContentType1(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    /**
     * The index must lie within items; the selector itself may return null.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
