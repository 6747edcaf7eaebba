/*
 * Maps a list index to its item's key through the given function.
 */
package ru.ixvomex.workspace.beta.modules.chatdialog

class ItemKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any = key(items[index])
}
