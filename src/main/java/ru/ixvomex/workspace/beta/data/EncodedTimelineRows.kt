package ru.ixvomex.workspace.beta.data

/**
 * Internal pairing of one timeline row with its message rows. The type does not require
 * messages to be non-empty.
 */
internal data class EncodedTimelineRows(
    val timeline: CachedTimelineEntity,
    val messages: List<CachedTimelineMessageEntity>,
)
