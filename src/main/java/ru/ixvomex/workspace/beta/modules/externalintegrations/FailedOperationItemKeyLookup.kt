/*
 * Adapts a per-operation key function into an index lookup, returning the key string of
 * items[index].
 */
package ru.ixvomex.workspace.beta.modules.externalintegrations

import ru.ixvomex.workspace.beta.data.remote.dto.ExternalOperationResponse

internal class FailedOperationItemKeyLookup(
    private val key: (ExternalOperationResponse) -> String,
    private val items: List<ExternalOperationResponse>,
) : (Int) -> String {
    override fun invoke(index: Int) = key(items[index])
}
