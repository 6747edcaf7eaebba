/*
 * Turns a TopicsResponseData into one display row and adds the channel it belongs to, its last
 * message and a label passed in separately.
 */
package ru.ixvomex.workspace.beta.modules.chatchannels

import ru.ixvomex.workspace.beta.data.remote.dto.MessageResponse
import ru.ixvomex.workspace.beta.data.remote.dto.TopicsResponseData

/** One topic row of a channel's topic list. */
data class TopicHeader(
    val uuid: String,
    val title: String,
    val displayTitle: String,
    val channelName: String,
    val channelId: String,
    val isDone: Boolean,
    val unreadCount: Int,
    val lastMessage: MessageResponse?,
) {
    companion object {
        /**
         * displayTitle takes the passed label while title keeps the topic's own name, and
         * lastMessage may be null.
         */
        fun from(
            topic: TopicsResponseData,
            channelName: String,
            channelId: String,
            lastMessage: MessageResponse?,
            label: String,
        ): TopicHeader = TopicHeader(
            uuid = topic.uuid,
            title = topic.name,
            displayTitle = label,
            channelName = channelName,
            channelId = channelId,
            isDone = topic.isDone,
            unreadCount = topic.unreadCount,
            lastMessage = lastMessage,
        )
    }
}
