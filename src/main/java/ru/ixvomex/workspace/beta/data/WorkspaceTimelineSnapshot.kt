package ru.ixvomex.workspace.beta.data

import ru.ixvomex.workspace.beta.data.remote.dto.MessageResponse

/**
 * One cached timeline (feed, starred or inbox): its messages in display order and the marker of
 * the next page, null when there is none.
 */
data class WorkspaceTimelineSnapshot(
    val messages: List<MessageResponse>,
    val nextPageMarker: String? = null,
)
