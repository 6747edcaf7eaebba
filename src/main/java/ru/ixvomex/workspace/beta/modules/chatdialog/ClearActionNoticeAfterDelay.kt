package ru.ixvomex.workspace.beta.modules.chatdialog

import androidx.compose.runtime.State
import kotlinx.coroutines.delay

internal suspend fun clearActionNoticeAfterDelay(
    actionNoticeMillis: Long,
    viewModel: ChatDialogViewModel,
    actionNotice: State<ChatActionNotice?>
) {
    // Capture the id before waiting, so the clear after the delay targets this notice rather than
    // one shown later.
    val eventId = readActionNotice(actionNotice)?.eventId ?: return
    delay(actionNoticeMillis)
    viewModel.clearActionNoticeIfCurrent(eventId)
}
