package ru.ixvomex.workspace.beta.modules.inbox

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

// Renders the stream card for the group at the given list index.
internal class InboxDirectGroupsItemContent(
    private val items: List<Any?>,
    private val openingStreamUuid: String?,
    private val onOpen: (String) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // Every entry must be an InboxGroup; null or another type makes this cast throw.
        val group = items[index] as InboxGroup
        // Marked as opening only when openingStreamUuid equals this group's streamUuid.
        InboxStreamCard(
            group,
            openingStreamUuid == group.streamUuid,
            onOpen,
        )
    }
}
