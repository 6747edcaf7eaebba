/*
 * Click callback that asks the view model to mark one topic as read, allowing one topic action at
 * a time.
 */
package ru.ixvomex.workspace.beta.modules.chatchannels

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import ru.ixvomex.workspace.beta.data.remote.dto.TopicsResponseData

internal class MarkTopicReadClick(
    private val chatViewModel: ChatViewModel,
    private val topic: TopicsResponseData,
    private val topicActionBusy: State<Boolean>,
    private val pendingTopicActionRequestId: MutableState<Long?>
) : () -> Unit {
    override fun invoke() {
        // Runs only when not busy and no request id is stored; storing the returned id blocks
        // repeat clicks while it stays set.
        if (!isTopicActionBusy(topicActionBusy) && getPendingTopicActionRequestId(pendingTopicActionRequestId) == null) {
            setPendingTopicActionRequestId(
                pendingTopicActionRequestId,
                chatViewModel.markTopicRead(topic)
            )
        }
    }
}
