/*
 * Asks a callback to select a saved account by its id. Progress is shown in Compose state, and an
 * error message is set when the selection does not succeed.
 */
package ru.ixvomex.workspace.beta

import androidx.compose.runtime.MutableState
import ru.ixvomex.workspace.beta.data.WorkspaceAccount

internal suspend fun selectAccount(
    operationInProgress: MutableState<Boolean>,
    actionError: MutableState<String?>,
    onAccountSelected: suspend (String) -> Boolean,
    account: WorkspaceAccount
) {
    operationInProgress.value = true
    actionError.value = null

    // A thrown exception is mapped to false, so a failure and a false return produce the same
    // error message.
    val selected = runCatching { onAccountSelected(account.accountId) }
        .getOrDefault(false)

    if (!selected) {
        actionError.value = "Сохранённый аккаунт больше недоступен"
    }

    // Reached on every path, so the progress flag never stays set after the callback finishes.
    operationInProgress.value = false
}
