/*
 * Index adapter that takes items[index] and applies contentType to that item.
 */
package ru.ixvomex.workspace.beta.modules.share

private class ItemsContentTypeAt2(
    private val contentType: (Nothing?) -> Any?,
    private val items: List<Nothing?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
