/*
 * Stages this account for its settings flow by writing its uuid into shared state. Nothing else
 * happens here; an observer of that state must act on it.
 */
package ru.ixvomex.workspace.beta.modules.externalintegrations

import androidx.compose.runtime.MutableState
import ru.ixvomex.workspace.beta.data.remote.dto.ExternalAccountResponse

internal class SettingsAccountAction(
    private val account: ExternalAccountResponse,
    private val settingsAccountUuid: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        settingsAccountUuid.value = account.uuid
    }
}
