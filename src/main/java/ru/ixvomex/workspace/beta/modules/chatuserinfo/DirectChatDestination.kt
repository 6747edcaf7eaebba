/*
 * Holds the title plus the stream and topic UUIDs of a direct-chat target.
 */
package ru.ixvomex.workspace.beta.modules.chatuserinfo

data class DirectChatDestination(
    val title: String,
    val streamUuid: String,
    val topicUuid: String,
)
