/*
 * A single shared function object that ignores its argument and returns null for any item.
 */
package ru.ixvomex.workspace.beta.modules.externalintegrations

internal object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?) = null
}
