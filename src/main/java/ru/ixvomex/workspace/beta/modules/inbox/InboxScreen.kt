package ru.ixvomex.workspace.beta.modules.inbox

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Badge
import androidx.compose.material3.Card
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import ru.ixvomex.workspace.beta.ChatFlow
import ru.ixvomex.workspace.beta.data.remote.dto.Stream
import ru.ixvomex.workspace.beta.data.remote.dto.TopicsResponseData
import ru.ixvomex.workspace.beta.data.remote.dto.UserResponseData
import ru.ixvomex.workspace.beta.modules.chatchannels.ChatViewModel
import ru.ixvomex.workspace.beta.modules.chatchannels.isDirectProviderChat
import ru.ixvomex.workspace.beta.ui.theme.LocalWorkspaceColorsPalette

/**
 * One group per stream with unread topics, its rows the unread topics newest first; groups with
 * the newest unread message come first.
 */
internal fun inboxGroups(
    streams: List<Stream>,
    topicsByStream: Map<String, List<TopicsResponseData>>,
    directChatPeers: Map<String, UserResponseData> = emptyMap(),
): List<InboxGroup> =
    streams.mapNotNull { stream ->
        val unread = topicsByStream[stream.uuid].orEmpty().filter { it.unreadCount > 0 }
            .sortedByDescending { it.lastMessage?.createdAt.orEmpty() }
        if (unread.isEmpty()) return@mapNotNull null
        InboxGroup(
            streamUuid = stream.uuid,
            streamTitle = directChatPeers[stream.uuid]?.displayableName() ?: stream.name,
            kind = if (isDirectProviderChat(stream)) InboxGroupKind.DIRECT else InboxGroupKind.CHANNEL,
            unreadCount = unread.sumOf { it.unreadCount },
            rows = unread.map { topic ->
                InboxRow(
                    id = topic.uuid,
                    title = topic.name,
                    unreadCount = topic.unreadCount,
                    updatedAt = topic.lastMessage?.createdAt.orEmpty(),
                    destination = if (isDirectProviderChat(stream)) InboxDestination.Stream(stream.uuid) else InboxDestination.Topic(stream.uuid, topic.uuid),
                )
            },
        )
    }.sortedByDescending { group -> group.rows.maxOf { it.updatedAt } }

/** Unread conversations: direct messages, then channels. A card opens its chat. */
@Composable
fun InboxScreen(vm: ChatViewModel, nav: NavHostController) {
    val streams by vm.subscribedStreams.collectAsState()
    val topics by vm.streamTopics.collectAsState()
    val peers by vm.directChatPeers.collectAsState()
    val groups = inboxGroups(streams, topics, peers)
    val direct: List<Any?> = groups.filter { it.kind == InboxGroupKind.DIRECT }
    val channels: List<Any?> = groups.filter { it.kind == InboxGroupKind.CHANNEL }
    val onOpen: (String) -> Unit = { streamUuid ->
        val group = groups.firstOrNull { it.streamUuid == streamUuid }
        val stream = streams.firstOrNull { it.uuid == streamUuid }
        if (group != null && stream != null) {
            val row = group.rows.first()
            nav.navigate(
                ChatFlow.ChatDialog(
                    title = group.streamTitle,
                    chatId = stream.uuid,
                    topicName = row.title,
                    topicUuid = row.id,
                    isDirectMessages = group.kind == InboxGroupKind.DIRECT,
                    userId = null,
                )
            )
        }
    }
    val directContent = InboxDirectGroupsItemContent(direct, null, onOpen)
    val channelContent = InboxChannelGroupsItemContent(channels, null, onOpen)
    LazyColumn(Modifier.fillMaxSize().background(LocalWorkspaceColorsPalette.current.background)) {
        if (groups.isEmpty()) item { Text("Нет непрочитанных сообщений", modifier = Modifier.padding(16.dp)) }
        if (direct.isNotEmpty()) {
            item(content = ComposableSingletonsInboxScreen.directMessagesHeading)
            items(direct.size) { directContent(this, it) }
        }
        if (channels.isNotEmpty()) {
            item(content = ComposableSingletonsInboxScreen.channelsHeading)
            items(channels.size) { channelContent(this, it) }
        }
    }
}

@Composable
internal fun InboxSectionHeading(title: String) {
    Text(
        title,
        fontWeight = FontWeight.Bold,
        color = LocalWorkspaceColorsPalette.current.textHeaders,
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
    )
}

@Composable
internal fun InboxStreamCard(group: InboxGroup, isOpening: Boolean, onOpen: (String) -> Unit) {
    val colors = LocalWorkspaceColorsPalette.current
    Card(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp).clickable(enabled = !isOpening) { onOpen(group.streamUuid) }) {
        Column(Modifier.padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(group.streamTitle, fontWeight = FontWeight.SemiBold, color = colors.textHeaders, modifier = Modifier.weight(1f))
                Badge(containerColor = colors.noticeCounterBadge) { Text(group.unreadCount.toString()) }
            }
            group.rows.forEach { row -> Text("${row.title} · ${row.unreadCount}", color = colors.textAdditional50) }
        }
    }
}
