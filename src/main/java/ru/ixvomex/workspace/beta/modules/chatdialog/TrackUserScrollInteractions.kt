package ru.ixvomex.workspace.beta.modules.chatdialog

import androidx.compose.foundation.interaction.DragInteraction
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState

internal suspend fun trackUserScrollInteractions(
    listState: LazyListState,
    userScrollSeen: MutableState<Boolean>
) {
    listState.interactionSource.interactions.collect { interaction ->
        if (interaction is DragInteraction.Start) {
            writeUserScrollSeen(userScrollSeen, true)
        }
    }
}
