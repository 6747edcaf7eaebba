/*
 * Click action that marks one topic as selected by writing its uuid into shared Compose state.
 */
package ru.ixvomex.workspace.beta.modules.share

import androidx.compose.runtime.MutableState

import ru.ixvomex.workspace.beta.data.remote.dto.TopicsResponseData

private class TopicSelectAction(
    private val topic: TopicsResponseData,
    private val selectedTopicUuid: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        selectedTopicUuid.value = topic.uuid
    }
}
