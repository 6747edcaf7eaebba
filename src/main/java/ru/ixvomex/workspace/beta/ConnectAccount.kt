/*
 * Runs a connect-account callback while flagging progress in Compose state, and turns any thrown
 * failure into a fixed user-facing error message.
 */
package ru.ixvomex.workspace.beta

import androidx.compose.runtime.MutableState

internal suspend fun connectAccount(
    operationInProgress: MutableState<Boolean>,
    actionError: MutableState<String?>,
    onConnectAccount: suspend () -> Unit
) {
    // Progress is set and any earlier error is cleared before the call, so the UI reflects only
    // this attempt.
    operationInProgress.value = true
    actionError.value = null

    runCatching { onConnectAccount() }
        .onFailure {
            actionError.value = "Не удалось подготовить вход. Повторите попытку."
        }

    // runCatching absorbs the exception, so progress is reset after both success and failure.
    operationInProgress.value = false
}
