/*
 * A key function that returns null for any item, whatever its type.
 */
package ru.ixvomex.workspace.beta.modules.drafts

internal data object DefaultItemKey : (Any) -> Any? {
    override fun invoke(item: Any): Any? = null
}
