/*
 * Renders one stream of a lazy list as a selectable chat row. Toggling the row adds or removes the
 * stream's uuid in a selection list that all rows share, and the row is disabled while an
 * operation runs.
 */
package ru.ixvomex.workspace.beta.modules.profile

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import ru.ixvomex.workspace.beta.data.remote.dto.Stream

@Composable
internal fun LazyItemScope.streamItem(
    items: List<Stream>,
    index: Int,
    operationInProgress: Boolean,
    selectedUuidsState: MutableState<List<String>>,
    streamAvatar: @Composable (Stream) -> Unit,
) {
    val stream = items[index]
    // Writes through this delegate replace the whole shared list, so every row reading it sees the
    // change.
    var selectedUuids by selectedUuidsState
    // Selection is tracked by uuid, so a row stays selected if its stream moves to another index.
    val rowSelected = stream.uuid in selectedUuids
    // Keyed on the state and the stream, so recompositions reuse this callback until either one
    // changes.
    val onToggleSelection = remember(selectedUuidsState, stream) {
        { checked: Boolean ->
            selectedUuids = if (checked) (selectedUuids + stream.uuid).distinct() else selectedUuids - stream.uuid
        }
    }
    FolderSelectableChatRow(
        stream = stream,
        selected = rowSelected,
        enabled = !operationInProgress,
        onToggleSelection = onToggleSelection,
        avatar = { streamAvatar(stream) },
    )
}
