/*
 * Pairs a timeline row, which may be null, with its message rows.
 */
package ru.ixvomex.workspace.beta.data

internal data class CachedTimelineRows(
    val timeline: CachedTimelineEntity?,
    val messages: List<CachedTimelineMessageEntity>,
)
