/*
 * Renders each stream in a lazy list as a choice row when picking where a share goes, sharing
 * Compose state with the surrounding screen. Clicking a row clears the query, resets error to the
 * request's validation error and stores the stream's uuid as the selection. Rows are disabled
 * while submitting is true.
 */
package ru.ixvomex.workspace.beta.modules.share

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import ru.ixvomex.workspace.beta.data.remote.dto.Stream
import ru.ixvomex.workspace.beta.modules.chatchannels.isDirectProviderChat
import ru.ixvomex.workspace.beta.modules.chatdialog.ForwardChoiceRow

internal class ShareStreamItem(
    private val items: List<Stream>,
    private val query: MutableState<String>,
    private val error: MutableState<String?>,
    private val request: IncomingShareRequest,
    private val selectedStreamUuid: MutableState<String>,
    private val submitting: MutableState<Boolean>,
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        val stream = items[index]
        ForwardChoiceRow(
            title = stream.name,
            subtitle = if (isDirectProviderChat(stream)) "Личный чат" else stream.description.ifBlank { "Канал" },
            selected = false,
            enabled = !submitting.value,
            onClick = {
                query.value = ""
                error.value = request.validationError
                selectedStreamUuid.value = stream.uuid
            },
        )
    }
}
