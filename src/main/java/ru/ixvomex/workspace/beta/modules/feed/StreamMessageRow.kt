package ru.ixvomex.workspace.beta.modules.feed

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ru.ixvomex.workspace.beta.data.remote.dto.MessageResponse
import ru.ixvomex.workspace.beta.data.remote.dto.TopicsResponseData
import ru.ixvomex.workspace.beta.data.remote.dto.UserResponseData
import ru.ixvomex.workspace.beta.ui.Avatar
import ru.ixvomex.workspace.beta.ui.theme.LocalWorkspaceColorsPalette

/**
 * One message of a stream's timeline: avatar, author, topic, time and text, bold while unread. The
 * last message of a group shows the time under it. A tap opens the chat, a long press the topic.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun StreamMessageRow(
    message: MessageResponse,
    topic: TopicsResponseData?,
    author: UserResponseData?,
    avatarBaseUrl: String,
    endsGroup: Boolean,
    isOpening: Boolean,
    onOpen: () -> Unit,
    onOpenInTopic: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val palette = LocalWorkspaceColorsPalette.current
    val name = author?.displayableName().orEmpty()
    Row(
        modifier.fillMaxWidth().combinedClickable(onClick = onOpen, onLongClick = onOpenInTopic).padding(horizontal = 12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Avatar(author?.avatar, avatarBaseUrl, null, name, 36, true)
        Column(Modifier.weight(1f)) {
            Text("$name · ${topic?.name.orEmpty()}", color = palette.textAdditional50)
            Text(
                message.payload.content,
                color = palette.textHeaders,
                fontWeight = if (message.read) FontWeight.Normal else FontWeight.Bold,
            )
            if (endsGroup) Text(feedMessageTime(message), color = palette.messageTimeColor)
        }
        if (isOpening) CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
    }
}
