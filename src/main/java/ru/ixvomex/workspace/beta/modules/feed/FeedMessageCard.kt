/*
 * Formats a message's creation time and draws the message as a clickable card for timelines that
 * mix chats. The card shows a header naming the chat and topic, a line with the author and time,
 * the text, and a topic button. It holds no state of its own: the caller says whether an open is
 * in progress and supplies both open callbacks. While an open is in progress, a small spinner
 * shows in the header and the topic button is disabled.
 */
package ru.ixvomex.workspace.beta.modules.feed

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import ru.ixvomex.workspace.beta.data.remote.dto.MessageResponse
import ru.ixvomex.workspace.beta.data.remote.dto.Stream
import ru.ixvomex.workspace.beta.data.remote.dto.TopicsResponseData
import ru.ixvomex.workspace.beta.data.remote.dto.UserResponseData
import ru.ixvomex.workspace.beta.ui.theme.LocalWorkspaceColorsPalette

/** The local date and time of a message; the raw text when it does not parse. */
internal fun feedMessageTime(message: MessageResponse): String = runCatching {
    // Parses an ISO-8601 timestamp with an offset and moves it to the device's time zone, so a UTC
    // instant shows in local day.month hours:minutes. runCatching turns any parse or format
    // failure into the raw createdAt text.
    OffsetDateTime.parse(message.createdAt).atZoneSameInstant(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("dd.MM HH:mm"))
}.getOrDefault(message.createdAt)

/**
 * One message of a cross-chat timeline: its chat and topic, author, time and text, bold while
 * unread. A tap opens the chat; "В топике" opens the topic.
 */
@Composable
fun FeedMessageCard(
    message: MessageResponse,
    stream: Stream?,
    topic: TopicsResponseData?,
    author: UserResponseData?,
    isOpening: Boolean,
    onOpen: () -> Unit,
    onOpenInTopic: () -> Unit,
) {
    val palette = LocalWorkspaceColorsPalette.current
    Card(
        onClick = onOpen,
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp),
        colors = CardDefaults.cardColors(containerColor = palette.cardBackgroundBase),
    ) {
        Column(Modifier.padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // listOfNotNull drops missing names, so a missing topic leaves just the chat name
                // and both missing leave an empty header. The weight keeps the spinner pinned at
                // the row's end.
                Text(
                    listOfNotNull(stream?.name, topic?.name).joinToString(" › "),
                    Modifier.weight(1f),
                    color = palette.textAdditional50,
                )
                if (isOpening) CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
            }
            // A missing author leaves the name part empty and the line starts with the two spaces
            // before the time.
            Text(
                "${author?.displayableName().orEmpty()}  ${feedMessageTime(message)}",
                color = palette.messageTimeColor,
            )
            // message.read picks the weight: unread text is bold, read text is normal.
            Text(
                message.payload.content,
                color = palette.textHeaders,
                fontWeight = if (message.read) FontWeight.Normal else FontWeight.Bold,
            )
            // Disabled while this message opens so a second navigation can't start from here. The
            // card's own tap stays enabled; openMessage drops repeats itself.
            TextButton(onClick = onOpenInTopic, enabled = !isOpening) { Text("В топике") }
        }
    }
}
