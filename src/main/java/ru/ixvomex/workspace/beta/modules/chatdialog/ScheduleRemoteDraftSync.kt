/*
 * Waits, then syncs the current draft, repeating until syncCurrentDraftSafely returns false or the
 * coroutine is cancelled during delay.
 */
package ru.ixvomex.workspace.beta.modules.chatdialog

import kotlinx.coroutines.delay

internal suspend fun ChatDialogViewModel.scheduleRemoteDraftSync(initialDelayMillis: Long) {
        var delayMillis = initialDelayMillis
        var attempt = 0
        do {
            delay(delayMillis)
            if (!syncCurrentDraftSafely()) return
            attempt += 1
            // After attempt n the next wait is table entry n, clamped to the last entry.
            delayMillis = ChatDialogViewModel.REMOTE_DRAFT_RETRY_DELAYS_MILLIS[
                attempt.coerceAtMost(ChatDialogViewModel.REMOTE_DRAFT_RETRY_DELAYS_MILLIS.lastIndex)
            ]
        } while (true)
    }
