/*
 * Maps an external account response to its uuid, for use as a key selector function.
 */
package ru.ixvomex.workspace.beta.modules.externalintegrations

import ru.ixvomex.workspace.beta.data.remote.dto.ExternalAccountResponse

internal object AccountUuidGetter : (ExternalAccountResponse) -> String {
    override fun invoke(account: ExternalAccountResponse): String = account.uuid
}
