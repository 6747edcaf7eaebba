/*
 * Maps a stream of topic lists keyed by chat id to a stream of the view model's current topic,
 * delegating each emitted map to TopicFlowCollector.
 */
package ru.ixvomex.workspace.beta.modules.chatdialog

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import ru.ixvomex.workspace.beta.data.remote.dto.TopicsResponseData

internal class TopicFlow(
    private val source: Flow<Map<String, List<TopicsResponseData>>>,
    private val model: ChatDialogViewModel
) : Flow<TopicsResponseData?> {
    override suspend fun collect(collector: FlowCollector<TopicsResponseData?>) {
        source.collect(TopicFlowCollector(collector, model))
    }
}
