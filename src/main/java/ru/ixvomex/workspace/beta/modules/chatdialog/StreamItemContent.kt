/*
 * Draws the stream at an index as a ForwardChoiceRow in a lazy list. The row is selected when its
 * uuid matches state.selectedStreamUuid, and it is enabled only when targetEditingEnabled is true.
 */
package ru.ixvomex.workspace.beta.modules.chatdialog

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import ru.ixvomex.workspace.beta.data.remote.dto.Stream

internal class StreamItemContent(
    private val items: List<Stream>,
    private val state: ForwardDialogState,
    private val targetEditingEnabled: Boolean,
    private val viewModel: ChatDialogViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be within items, or this lookup throws before any row is drawn.
        val stream = items[index]
        // Clicking the row passes this stream's uuid to selectForwardStream.
        ForwardChoiceRow(
            title = stream.name,
            subtitle = stream.description,
            selected = state.selectedStreamUuid == stream.uuid,
            enabled = targetEditingEnabled,
            onClick = { viewModel.selectForwardStream(stream.uuid) },
        )
    }
}
