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
    val selected = items[index]
    var selectedUuids by selectedUuidsState
    val rowSelected = selected.uuid in selectedUuids
    // Keyed on the state and the stream, so recompositions reuse this callback until either one
    // changes.
    val onToggleSelection = remember(selectedUuidsState, selected) {
        { checked: Boolean ->
            selectedUuids = if (checked) (selectedUuids + selected.uuid).distinct() else selectedUuids - selected.uuid
        }
    }
    FolderSelectableChatRow(
        stream = selected,
        selected = rowSelected,
        enabled = !operationInProgress,
        onToggleSelection = onToggleSelection,
        avatar = { streamAvatar(selected) },
    )
}
