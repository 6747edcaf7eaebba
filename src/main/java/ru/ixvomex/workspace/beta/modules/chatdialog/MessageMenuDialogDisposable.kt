/*
 * Effect cleanup that does nothing when the effect is disposed.
 */
package ru.ixvomex.workspace.beta.modules.chatdialog

import androidx.compose.runtime.DisposableEffectResult

class MessageMenuDialogDisposable : DisposableEffectResult {
    override fun dispose() = Unit
}
