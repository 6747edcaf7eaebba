/*
 * Turns a per-item key function into an index-based one by applying key to the instance at that
 * index.
 */
package ru.ixvomex.workspace.beta.modules.externalintegrations

import ru.ixvomex.workspace.beta.data.remote.dto.ExternalBridgeInstanceResponse

private class BridgeItemKey(private val key: (Any) -> Any, private val items: List<ExternalBridgeInstanceResponse>) : (Int) -> Any {
    override operator fun invoke(index: Int): Any = key(items[index])
}
