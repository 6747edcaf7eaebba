/*
 * Renders one topic row of a stream's lazy list as a ChatTopic, then may draw a thin divider below
 * it. The class holds the row list, the full topic list, the view model, navigation and shared
 * mutable UI state, and invoke is called once per item index. Click handlers are remembered per
 * row and rebuilt only when their keys change. The busy flag and pending request id are passed to
 * the mark-read, done and notification actions.
 */
package ru.ixvomex.workspace.beta.modules.chatchannels

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController

import ru.ixvomex.workspace.beta.data.remote.dto.Stream
import ru.ixvomex.workspace.beta.data.remote.dto.TopicsResponseData
import ru.ixvomex.workspace.beta.modules.chatdialog.forwardTopicLabel
import ru.ixvomex.workspace.beta.ui.theme.WorkspaceColorsPalette

class TopicItemContent(
    private val items: List<TopicsResponseData>,
    private val chatViewModel: ChatViewModel,
    private val topics: List<TopicsResponseData>,
    private val stream: Stream,
    private val navController: NavHostController,
    private val topicToManageUuid: MutableState<String?>,
    private val topicToRenameUuid: MutableState<String?>,
    private val topicActionBusy: State<Boolean>,
    private val pendingTopicActionRequestId: MutableState<Long?>,
    private val selectedTopicIndex: Int?,
    private val colors: WorkspaceColorsPalette
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // index must lie within items, or the lookup throws; the label below is computed against
        // the full topics list, not just items.
        val topicItem = items[index]
        // The row is flagged as holding the stream's last message when its uuid equals that
        // message's topic uuid, and as managed when it equals topicToManageUuid.
        ChatTopic(
            chatViewModel,
            topicItem,
            forwardTopicLabel(topicItem, topics),
            stream,
            navController,
            topicItem.uuid == stream.lastMessage?.topicUuid,
            topicItem.uuid == topicToManageUuid.value,
            topicActionBusy.value,
            remember(topicToManageUuid, topicItem) { ManageTopicClick(topicItem, topicToManageUuid) },
            remember(topicToManageUuid) { CloseTopicManage(topicToManageUuid) },
            remember(topicToManageUuid, topicToRenameUuid, topicItem) {
                RenameTopicClick(topicItem, topicToManageUuid, topicToRenameUuid)
            },
            remember(topicActionBusy, pendingTopicActionRequestId, chatViewModel, topicItem) {
                MarkTopicReadClick(chatViewModel, topicItem, topicActionBusy, pendingTopicActionRequestId)
            },
            remember(topicActionBusy, pendingTopicActionRequestId, chatViewModel, topicItem) {
                ToggleTopicDoneClick(chatViewModel, topicItem, topicActionBusy, pendingTopicActionRequestId)
            },
            remember(topicActionBusy, pendingTopicActionRequestId, chatViewModel, topicItem) {
                TopicNotificationModeAction(chatViewModel, topicItem, topicActionBusy, pendingTopicActionRequestId)
            }
        )
        // The divider is 1dp high, inset 12dp at the start, and filled with the active card
        // background colour.
        if (shouldShowTopicDividerAfter(index, selectedTopicIndex)) {
            Box(
                modifier = Modifier.fillMaxWidth().padding(start = 12.dp).height(1.dp).background(colors.cardBackgroundActive)
            )
        }
    }
}
