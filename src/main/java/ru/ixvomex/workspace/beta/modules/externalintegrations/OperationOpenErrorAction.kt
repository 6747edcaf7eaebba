/*
 * Callback that puts a fixed message into the shared platform error state, saying the source
 * operation could not be opened in the browser.
 */
package ru.ixvomex.workspace.beta.modules.externalintegrations

import androidx.compose.runtime.MutableState

internal class OperationOpenErrorAction(
    private val platformError: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        platformError.value = "Не удалось открыть исходную операцию в браузере."
    }
}
