/*
 * Renders one account row of a lazy list as an ExternalAccountCard and routes the card's actions
 * into the caller's MutableState holders. Settings and reconnect go through action objects.
 * Disconnect and delete write the account's uuid straight into their states, and whoever reads
 * those states decides what follows.
 */
package ru.ixvomex.workspace.beta.modules.externalintegrations

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import ru.ixvomex.workspace.beta.data.remote.dto.ExternalAccountResponse

@Composable
internal fun LazyItemScope.ExternalAccountItem(
    index: Int,
    items: List<ExternalAccountResponse>,
    busy: Boolean,
    settingsAccountUuid: MutableState<String?>,
    reconnectAccountUuid: MutableState<String?>,
    disconnectAccountUuid: MutableState<String?>,
    deleteAccountUuid: MutableState<String?>,
) {
    // index must lie within items, or this throws IndexOutOfBoundsException.
    val account = items[index]
    ExternalAccountCard(
        account = account,
        busy = busy,
        onOpenSettings = SettingsAccountAction(account, settingsAccountUuid),
        onReconnect = ReconnectAccountAction(account, reconnectAccountUuid),
        onDisconnect = { disconnectAccountUuid.value = account.uuid },
        onDelete = { deleteAccountUuid.value = account.uuid },
    )
}
