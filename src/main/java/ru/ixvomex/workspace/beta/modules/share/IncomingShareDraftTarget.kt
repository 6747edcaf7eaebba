/*
 * Value type naming a stream, topic and display labels; topicName may be null.
 */
package ru.ixvomex.workspace.beta.modules.share

data class IncomingShareDraftTarget(
    val streamUuid: String,
    val topicUuid: String,
    val chatTitle: String,
    val topicName: String?,
    val isDirectMessages: Boolean,
)
