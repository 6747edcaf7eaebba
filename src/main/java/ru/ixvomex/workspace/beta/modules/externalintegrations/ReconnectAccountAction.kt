/*
 * Stages a reconnect by writing this account's uuid into shared state. No reconnect starts here;
 * an observer of that state must act on it.
 */
package ru.ixvomex.workspace.beta.modules.externalintegrations

import androidx.compose.runtime.MutableState
import ru.ixvomex.workspace.beta.data.remote.dto.ExternalAccountResponse

internal class ReconnectAccountAction(
    private val account: ExternalAccountResponse,
    private val reconnectAccountUuid: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        reconnectAccountUuid.value = account.uuid
    }
}
