/*
 * Maps each value from an upstream flow to a list of topic headers for the view model's channel.
 * The value is cast to a map from channel stream id to topics, and a missing key counts as an
 * empty list. The topics are put in display order, and each becomes a header built from the
 * channel name, the channel id, the topic's last message and a forward label worked out against
 * the channel's full topic list.
 */
package ru.ixvomex.workspace.beta.modules.topics

import kotlinx.coroutines.flow.FlowCollector

import ru.ixvomex.workspace.beta.data.remote.dto.TopicsResponseData
import ru.ixvomex.workspace.beta.modules.chatchannels.TopicHeader
import ru.ixvomex.workspace.beta.modules.chatchannels.orderTopicsForDisplay
import ru.ixvomex.workspace.beta.modules.chatdialog.forwardTopicLabel

// Turns the topics of the view model's channel into ordered display headers.
class TopicHeadersCollector<T>(
    private val collector: FlowCollector<List<TopicHeader>>,
    private val viewModel: TopicsViewModel,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val map = value as Map<String, List<TopicsResponseData>>
        // Channel id and name are read from the view model on every emission, so a change applies
        // from the next upstream value.
        collector.emit(
            orderTopicsForDisplay(map[viewModel.channelStreamId] ?: listOf()).map {
                TopicHeader.from(
                    it,
                    viewModel.channelName,
                    viewModel.channelStreamId,
                    it.lastMessage,
                    forwardTopicLabel(it, map[viewModel.channelStreamId] ?: listOf())
                )
            },
        )
    }
}
