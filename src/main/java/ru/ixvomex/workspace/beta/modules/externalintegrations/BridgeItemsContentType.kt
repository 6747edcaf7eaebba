/*
 * Turns a per-item content type function into an index-based one by applying it to the instance at
 * that index; null results pass through.
 */
package ru.ixvomex.workspace.beta.modules.externalintegrations

import ru.ixvomex.workspace.beta.data.remote.dto.ExternalBridgeInstanceResponse

private class BridgeItemsContentType(private val contentType: (Any) -> Any?, private val items: List<ExternalBridgeInstanceResponse>) :
    (Int) -> Any? {
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}
