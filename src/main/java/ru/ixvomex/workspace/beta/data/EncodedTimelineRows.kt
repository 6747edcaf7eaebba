package ru.ixvomex.workspace.beta.data

/**
 * File-private pairing of one timeline row with its message rows. The type does not require
 * messages to be non-empty.
 */
private data class EncodedTimelineRows(
    val timeline: CachedTimelineEntity,
    val messages: List<CachedTimelineMessageEntity>,
)
