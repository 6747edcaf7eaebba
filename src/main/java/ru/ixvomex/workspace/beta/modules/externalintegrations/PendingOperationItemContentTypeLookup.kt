package ru.ixvomex.workspace.beta.modules.externalintegrations

import ru.ixvomex.workspace.beta.data.remote.dto.ExternalOperationResponse

internal class PendingOperationItemContentTypeLookup(
    private val contentType: (ExternalOperationResponse) -> Nothing?,
    private val items: List<ExternalOperationResponse>,
) : (Int) -> Nothing? {
    /**
     * Same as AccountItemContentTypeLookup, for operations; the result is always null.
     */
    override fun invoke(index: Int) = contentType(items[index])
}
