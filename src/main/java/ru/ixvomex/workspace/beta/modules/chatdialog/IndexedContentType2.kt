/*
 * Maps a list index to contentType(items[index]); an index outside items throws
 * IndexOutOfBoundsException.
 */
package ru.ixvomex.workspace.beta.modules.chatdialog

internal class IndexedContentType2(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
