/*
 * Suspends in an endless loop, marking every change of each pointer event consumed; it ends only
 * when its coroutine is cancelled.
 */
package ru.ixvomex.workspace.beta.modules.login

import androidx.compose.ui.input.pointer.AwaitPointerEventScope

internal suspend fun AwaitPointerEventScope.awaitAndConsumePointerEvents() {
    while (true) {
        val event = awaitPointerEvent()
        event.changes.forEach { it.consume() }
    }
}
