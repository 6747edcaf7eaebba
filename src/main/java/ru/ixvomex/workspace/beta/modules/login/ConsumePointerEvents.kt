package ru.ixvomex.workspace.beta.modules.login

import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Поглощает все события указателя, не пропуская их дальше.
 */
internal suspend fun PointerInputScope.consumePointerEvents() {
    // The endless loop runs in one await scope, so this block never completes.
    awaitPointerEventScope {
        awaitAndConsumePointerEvents()
    }
}
