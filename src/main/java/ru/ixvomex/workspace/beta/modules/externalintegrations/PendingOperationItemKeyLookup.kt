package ru.ixvomex.workspace.beta.modules.externalintegrations

import ru.ixvomex.workspace.beta.data.remote.dto.ExternalOperationResponse

internal class PendingOperationItemKeyLookup(
    private val key: (ExternalOperationResponse) -> String,
    private val items: List<ExternalOperationResponse>,
) : (Int) -> String {
    /**
     * Same lookup as FailedOperationItemKeyLookup; index must lie within items.
     */
    override fun invoke(index: Int) = key(items[index])
}
