/*
 * Maps a list index to key(items[index]); an index outside items throws from the list access.
 */
package ru.ixvomex.workspace.beta.modules.chatdialog

internal class IndexedKeyLookup2(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
