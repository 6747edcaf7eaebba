package ru.ixvomex.workspace.beta.modules.chatchannels

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import ru.ixvomex.workspace.beta.data.remote.dto.TopicsResponseData

// Starts a notification mode change only when no other topic action is running or pending.
internal fun TopicNotificationModeAction(
    chatViewModel: ChatViewModel,
    topic: TopicsResponseData,
    topicActionBusy: State<Boolean>,
    pendingTopicActionRequestId: MutableState<Long?>,
): (String) -> Unit = { mode ->
    if (!topicActionBusy.value && pendingTopicActionRequestId.value == null) {
        // Storing the returned request id marks an action as pending, so further mode taps are
        // ignored until something clears it back to null.
        pendingTopicActionRequestId.value = chatViewModel.setTopicNotificationMode(topic, mode)
    }
}
