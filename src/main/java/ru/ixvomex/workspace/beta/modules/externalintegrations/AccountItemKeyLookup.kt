/*
 * Adapts a per-account key function into an index lookup, returning the key string of
 * items[index].
 */
package ru.ixvomex.workspace.beta.modules.externalintegrations

import ru.ixvomex.workspace.beta.data.remote.dto.ExternalAccountResponse

internal class AccountItemKeyLookup(
    private val key: (ExternalAccountResponse) -> String,
    private val items: List<ExternalAccountResponse>,
) : (Int) -> String {
    /**
     * An index outside items throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int) = key(items[index])
}
