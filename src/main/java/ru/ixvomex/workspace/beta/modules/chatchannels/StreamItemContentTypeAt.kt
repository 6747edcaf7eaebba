/*
 * Turns an element-based content-type lambda into an index-based one by looking up items[index].
 */
package ru.ixvomex.workspace.beta.modules.chatchannels

class StreamItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : Function1<Int, Any?> {
    /**
     * An index outside items throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
