package ru.ixvomex.workspace.beta.modules.drafts

/**
 * Turns a key function that takes an item into one that takes an index. An index outside items
 * throws.
 */
internal class ItemKeyAt(
    private val key: (Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
