/*
 * Forwards, for each emitted map, the current chat's single topic whose uuid matches.
 */
package ru.ixvomex.workspace.beta.modules.chatdialog

import kotlinx.coroutines.flow.FlowCollector

import ru.ixvomex.workspace.beta.data.remote.dto.TopicsResponseData

internal class TopicFlowCollector(
    private val downstream: FlowCollector<TopicsResponseData?>,
    private val model: ChatDialogViewModel
) : FlowCollector<Map<String, List<TopicsResponseData>>> {
    override suspend fun emit(value: Map<String, List<TopicsResponseData>>) {
        // Emits null when the chat id is absent, or when no topic, or more than one, matches.
        downstream.emit(value[model.chatId]?.singleOrNull { it.uuid == model.topicUuid })
    }
}
