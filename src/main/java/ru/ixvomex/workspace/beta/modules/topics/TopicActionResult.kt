/*
 * Outcome of one topic action, tagged by request id and kind; topicUuid may be null.
 */
package ru.ixvomex.workspace.beta.modules.topics

internal data class TopicActionResult(
    val requestId: Long,
    val kind: String,
    val topicUuid: String?,
    val success: Boolean
)
