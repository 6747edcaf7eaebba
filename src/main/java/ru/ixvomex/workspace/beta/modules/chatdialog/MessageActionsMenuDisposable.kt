/*
 * Effect cleanup that calls the dismiss callback when the effect is disposed.
 */
package ru.ixvomex.workspace.beta.modules.chatdialog

import androidx.compose.runtime.DisposableEffectResult

class MessageActionsMenuDisposable(
    private val onDismiss: () -> Unit
) : DisposableEffectResult {
    override fun dispose() {
        onDismiss()
    }
}
