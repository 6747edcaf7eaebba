/*
 * Adapts a per-account content-type function into an index lookup over items; because that
 * function returns Nothing?, each result is null.
 */
package ru.ixvomex.workspace.beta.modules.externalintegrations

import ru.ixvomex.workspace.beta.data.remote.dto.ExternalAccountResponse

internal class AccountItemContentTypeLookup(
    private val contentType: (ExternalAccountResponse) -> Nothing?,
    private val items: List<ExternalAccountResponse>,
) : (Int) -> Nothing? {
    override fun invoke(index: Int) = contentType(items[index])
}
