/*
 * Turns a per-item content-type function into a lookup by index over a fixed list; an index
 * outside the list throws.
 */
package ru.ixvomex.workspace.beta.modules.chatuserinfo

private class ContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
