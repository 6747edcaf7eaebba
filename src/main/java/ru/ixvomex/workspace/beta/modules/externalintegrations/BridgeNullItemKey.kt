/*
 * Key function that ignores its item and always returns null.
 */
package ru.ixvomex.workspace.beta.modules.externalintegrations

private data object BridgeNullItemKey : (Any) -> Nothing? {
    override fun invoke(item: Any): Nothing? = null
}
