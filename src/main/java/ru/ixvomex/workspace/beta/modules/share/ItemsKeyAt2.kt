/*
 * Index adapter that takes items[index] and applies key to that item.
 */
package ru.ixvomex.workspace.beta.modules.share

private class ItemsKeyAt2(
    private val key: (Nothing?) -> Nothing?,
    private val items: List<Nothing?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
