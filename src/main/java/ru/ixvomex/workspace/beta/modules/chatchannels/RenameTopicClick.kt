/*
 * Click callback that moves a topic from the manage state to the rename state.
 */
package ru.ixvomex.workspace.beta.modules.chatchannels

import androidx.compose.runtime.MutableState
import ru.ixvomex.workspace.beta.data.remote.dto.TopicsResponseData

internal class RenameTopicClick(
    private val topic: TopicsResponseData,
    private val topicToManageUuid: MutableState<String?>,
    private val topicToRenameUuid: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        // The manage uuid is cleared before the rename uuid is set to this topic, so both are
        // never set by this call.
        setTopicToManageUuid(topicToManageUuid, null)
        setTopicToRenameUuid(topicToRenameUuid, topic.uuid)
    }
}
