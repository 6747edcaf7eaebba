/*
 * Click callback that puts this topic's uuid into the topic-to-manage state, which
 * CloseTopicManage sets back to null.
 */
package ru.ixvomex.workspace.beta.modules.chatchannels

import androidx.compose.runtime.MutableState
import ru.ixvomex.workspace.beta.data.remote.dto.TopicsResponseData

internal class ManageTopicClick(
    private val topic: TopicsResponseData,
    private val topicToManageUuid: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        setTopicToManageUuid(topicToManageUuid, topic.uuid)
    }
}
