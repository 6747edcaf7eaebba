/*
 * Renders one row of the chat-channel list: a ChatChannel for the given stream, plus a thin
 * divider beneath it in single-pane mode. It works out from the passed-in state whether the row is
 * the open detail, whether the stream has an unread mention, and which topic the last message
 * belongs to. Its click handler is a ChatOpenAction built from the stream, navigation and
 * view-model inputs.
 */
package ru.ixvomex.workspace.beta.modules.chatchannels

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import kotlinx.coroutines.CoroutineScope
import ru.ixvomex.workspace.beta.data.ChatListDensity
import ru.ixvomex.workspace.beta.data.remote.dto.FolderResponseData
import ru.ixvomex.workspace.beta.data.remote.dto.Stream
import ru.ixvomex.workspace.beta.data.remote.dto.TopicsResponseData
import ru.ixvomex.workspace.beta.ui.theme.WorkspaceColorsPalette

@Composable
internal fun LazyItemScope.ChatItemContent(
    idx: Int,
    stream: Stream,
    chatViewModel: ChatViewModel,
    showDetail: Boolean,
    selectedStream: Stream?,
    onShowDetailChange: (Boolean) -> Unit,
    navController: NavHostController,
    coroutineScope: CoroutineScope,
    visibleStreams: List<Stream>,
    colors: WorkspaceColorsPalette,
    unreadMentionStreamUuids: Set<String>,
    baseUrl: String?,
    currentlySelectedFolder: FolderResponseData?,
    streamTopics: Map<String, List<TopicsResponseData>>,
    chatListDensity: ChatListDensity,
) {
        // True only in split mode for the selected stream; when selectedStream is null or
        // showDetail is false, no row is marked as opened.
        val isOpened = showDetail && selectedStream?.uuid == stream.uuid
        // Null when there is no last message, it has no topicUuid, no topics are loaded for this
        // stream, or none matches that uuid.
        val lastMsgTopicName = stream.lastMessage?.topicUuid?.let { topicUuid ->
            streamTopics[stream.uuid]?.find { it.uuid == topicUuid }?.name
        }
        // A null baseUrl is passed on as an empty string, and isSplitMode simply mirrors
        // showDetail.
        ChatChannel(
            stream = stream,
            hasUnreadMention = stream.uuid in unreadMentionStreamUuids,
            chatViewModel = chatViewModel,
            baseUrl = baseUrl ?: "",
            isOpened = isOpened,
            isSplitMode = showDetail,
            selectedFolder = currentlySelectedFolder,
            lastMessageTopicName = lastMsgTopicName,
            listDensity = chatListDensity,
            stacksStreamHeader = remember(chatViewModel) { chatViewModel::stacksStreamHeader },
            onClick = remember(stream, onShowDetailChange, navController, coroutineScope, chatViewModel) {
                // Created inside remember keyed on its five inputs, so the same action instance
                // survives recompositions until one of them changes.
                ChatOpenAction(
                    stream = stream,
                    onShowDetailChange = onShowDetailChange,
                    navController = navController,
                    scope = coroutineScope,
                    chatViewModel = chatViewModel,
                )
            },
        )
        // With three visible streams, rows 0 and 1 get a divider and row 2 does not; an empty list
        // has lastIndex -1, so no divider appears.
        if (!showDetail && idx < visibleStreams.lastIndex) {
            // Start inset of the divider is 52 dp for COMPACT and 60 dp for every other density.
            val indent = if (chatListDensity == ChatListDensity.COMPACT) 52.dp else 60.dp
            // Padding precedes background, so only the 1 dp strip after the inset is filled.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = indent)
                    .height(1.dp)
                    .background(colors.cardBackgroundActive)
            )
        }
}
