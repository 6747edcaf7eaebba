/*
 * Turns a per-item key function into a lookup by index over a fixed list; an index outside the
 * list throws.
 */
package ru.ixvomex.workspace.beta.modules.chatuserinfo

private class SecondItemKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
