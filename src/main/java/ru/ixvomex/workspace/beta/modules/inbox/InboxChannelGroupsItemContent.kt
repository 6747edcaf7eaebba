package ru.ixvomex.workspace.beta.modules.inbox

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

// Renders the stream card for the group at the given list index.
internal class InboxChannelGroupsItemContent(
    private val items: List<Any?>,
    private val openingStreamUuid: String?,
    private val onOpen: (String) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // Cast throws unless the entry at index is a non-null InboxGroup.
        val group = items[index] as InboxGroup
        // The opening flag is true only for the group matching openingStreamUuid.
        InboxStreamCard(
            group,
            openingStreamUuid == group.streamUuid,
            onOpen,
        )
    }
}
