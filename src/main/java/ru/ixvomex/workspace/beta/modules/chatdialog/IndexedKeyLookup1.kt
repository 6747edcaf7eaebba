package ru.ixvomex.workspace.beta.modules.chatdialog

// Maps a list index to the key of the item at that position.
internal class IndexedKeyLookup1(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    /**
     * The index must lie within items, or the lookup throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
