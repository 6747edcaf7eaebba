/*
 * Builds the new-chat sheet as three pages switched by local state: a chooser, a user list for
 * direct chats, and a channel browser that can switch to a create-channel form. Picking a user
 * asks ChatViewModel for a direct-chat route. Picking a channel joins it first when the user is
 * not subscribed. The form hands a CreateChannelInput to the view model. On success each path
 * calls onClose before navigating. channelsFor supplies the browser's rows.
 */
package ru.ixvomex.workspace.beta.modules.chatchannels

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import kotlinx.coroutines.launch
import ru.ixvomex.workspace.beta.ChatFlow
import ru.ixvomex.workspace.beta.data.remote.dto.Stream
import ru.ixvomex.workspace.beta.data.remote.dto.UserResponseData
import ru.ixvomex.workspace.beta.ui.Avatar
import ru.ixvomex.workspace.beta.ui.theme.LocalWorkspaceColorsPalette

/** The channels of the browser under [filter]: subscribed ones, the others, or all; never archived ones. */
fun channelsFor(filter: ChannelBrowseFilter, streams: List<Stream>, subscribed: List<Stream>): List<Stream> {
    // A set of subscribed uuids makes each membership test constant time.
    val own = subscribed.map { it.uuid }.toSet()
    // Archived channels and direct chats are removed under every filter. E.g. streams A, B and C,
    // with B archived and A subscribed: SUBSCRIBED gives [A], UNSUBSCRIBED gives [C] and ALL gives
    // [A, C].
    val channels = streams.filter { !it.isArchived && !isDirectProviderChat(it) }
    return when (filter) {
        ChannelBrowseFilter.SUBSCRIBED -> channels.filter { it.uuid in own }
        ChannelBrowseFilter.UNSUBSCRIBED -> channels.filter { it.uuid !in own }
        ChannelBrowseFilter.ALL -> channels
    }
}

/**
 * The new-chat sheet: choose a direct chat with a user, browse and join channels, or create a
 * channel. Opening a chat closes the sheet.
 */
@Composable
fun ChatCreationFlow(vm: ChatViewModel, nav: NavHostController, onClose: () -> Unit) {
    val colors = LocalWorkspaceColorsPalette.current
    val scope = rememberCoroutineScope()
    // creating blocks a second direct-chat request while one is running; creatingChannel shows the
    // form inside the STREAM page.
    var page by remember { mutableStateOf(ChatCreationPage.CHOOSER) }
    var creating by remember { mutableStateOf(false) }
    var creatingChannel by remember { mutableStateOf(false) }
    val users by vm.users.collectAsState()
    val streams by vm.streams.collectAsState()
    val subscribed by vm.subscribedStreams.collectAsState()
    val memberCounts by vm.memberCounts.collectAsState()
    val baseUrl by vm.baseUrl.collectAsState()
    val error by vm.actionError.collectAsState()
    // The user's own id, used to leave them out of both user lists.
    val ownUserId by vm.userViewModel.userId.collectAsState()

    // Joins only when not already subscribed; if the join returns false, the coroutine returns
    // before onClose and the sheet stays open.
    val openChannel: (Stream) -> Unit = { stream ->
        scope.launch {
            if (subscribed.none { it.uuid == stream.uuid } && !vm.joinChannel(stream)) return@launch
            onClose()
            nav.navigate(ChatFlow.ChatTopic(stream.name, stream.uuid))
        }
    }
    // Taps while creating is true are ignored, so rapid taps start only one request.
    val openUser: (UserResponseData) -> Unit = { user ->
        if (!creating) {
            creating = true
            scope.launch {
                // A null route means no chat was opened; the flag is cleared either way, and the
                // sheet stays open in that case.
                val route = vm.createDirectChat(user)
                creating = false
                if (route != null) {
                    onClose()
                    nav.navigate(route)
                }
            }
        }
    }

    Column(Modifier.fillMaxSize().background(colors.background).padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                when (page) {
                    ChatCreationPage.CHOOSER -> "Новый чат"
                    ChatCreationPage.DIRECT -> "Личный чат"
                    ChatCreationPage.STREAM -> "Каналы"
                },
                fontWeight = FontWeight.Bold,
                color = colors.textHeaders,
                modifier = Modifier.weight(1f),
            )
            // Off the chooser this button goes back to the chooser instead of closing the sheet.
            TextButton(onClick = { if (page == ChatCreationPage.CHOOSER) onClose() else page = ChatCreationPage.CHOOSER }) {
                Text(if (page == ChatCreationPage.CHOOSER) "Закрыть" else "Назад")
            }
        }
        // Any view-model action error shows above every page.
        error?.let { Text(it, color = colors.indicatorRed) }
        when (page) {
            ChatCreationPage.CHOOSER -> Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = { page = ChatCreationPage.DIRECT }, modifier = Modifier.fillMaxWidth()) { Text("Написать пользователю") }
                Button(onClick = { page = ChatCreationPage.STREAM }, modifier = Modifier.fillMaxWidth()) { Text("Найти канал") }
                // Opens the form directly by setting creatingChannel before switching to the
                // channel page.
                Button(onClick = { creatingChannel = true; page = ChatCreationPage.STREAM }, modifier = Modifier.fillMaxWidth()) { Text("Создать канал") }
            }
            ChatCreationPage.DIRECT -> {
                // Sorting by the lowercased name keeps the order independent of letter case.
                val candidates = users.filter { it.uuid != ownUserId }.sortedBy { it.displayableName().lowercase() }
                val content = DirectChatUserItem(candidates, baseUrl.orEmpty(), creating, openUser)
                LazyColumn(Modifier.fillMaxSize()) {
                    // Rows are keyed by user uuid; taps go to openUser, and creating is passed
                    // along with the candidates.
                    items(candidates.size, key = { candidates[it].uuid }) { index -> content.invoke(this, index, currentComposer, 0) }
                }
            }
            // Cancelling the form clears creatingChannel and brings back the browser.
            ChatCreationPage.STREAM -> if (creatingChannel) {
                CreateChannelForm(
                    users = users.filter { it.uuid != ownUserId },
                    onCreate = { input ->
                        scope.launch {
                            // A null result means no channel came back, so the sheet stays open.
                            val stream = vm.createChannel(input) ?: return@launch
                            onClose()
                            nav.navigate(ChatFlow.ChatTopic(stream.name, stream.uuid))
                        }
                    },
                    onCancel = { creatingChannel = false },
                )
            } else {
                // Remembered inside this branch, so the filter returns to ALL each time the form
                // or another page replaces the browser.
                var filter by remember { mutableStateOf(ChannelBrowseFilter.ALL) }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    ChannelBrowseFilter.entries.forEach { entry ->
                        FilterChip(
                            selected = filter == entry,
                            onClick = { filter = entry },
                            label = {
                                Text(
                                    when (entry) {
                                        ChannelBrowseFilter.SUBSCRIBED -> "Мои"
                                        ChannelBrowseFilter.UNSUBSCRIBED -> "Другие"
                                        ChannelBrowseFilter.ALL -> "Все"
                                    }
                                )
                            },
                        )
                    }
                }
                TextButton(onClick = { creatingChannel = true }) { Text("Создать канал") }
                // Recomputed on each recomposition from the current flows and the chosen filter.
                val channels = channelsFor(filter, streams, subscribed)
                val content = StreamChannelItem(channels, memberCounts, openChannel)
                LazyColumn(Modifier.fillMaxSize()) {
                    items(channels.size, key = { channels[it].uuid }) { index -> content.invoke(this, index, currentComposer, 0) }
                }
            }
        }
    }
}

/**
 * Keeps every field in local state and emits them only when Create is tapped; initial members are
 * a set, so toggling can never add a uuid twice.
 */
@Composable
private fun CreateChannelForm(users: List<UserResponseData>, onCreate: (CreateChannelInput) -> Unit, onCancel: () -> Unit) {
    var name by remember { mutableStateOf("") }
    var description by remember { mutableStateOf("") }
    var inviteOnly by remember { mutableStateOf(false) }
    var announce by remember { mutableStateOf(false) }
    var members by remember { mutableStateOf(emptySet<String>()) }
    LazyColumn(Modifier.fillMaxSize()) {
        item { OutlinedTextField(value = name, onValueChange = { name = it }, label = { Text("Название") }, singleLine = true, modifier = Modifier.fillMaxWidth()) }
        item { OutlinedTextField(value = description, onValueChange = { description = it }, label = { Text("Описание") }, modifier = Modifier.fillMaxWidth()) }
        item { LabeledCheckbox("Только по приглашению", inviteOnly) { inviteOnly = it } }
        item { LabeledCheckbox("Только для объявлений", announce) { announce = it } }
        items(users.size, key = { users[it].uuid }) { index ->
            val user = users[index]
            // Checking adds the user's uuid and unchecking removes it.
            LabeledCheckbox(user.displayableName(), user.uuid in members) { members = if (it) members + user.uuid else members - user.uuid }
        }
        item {
            Row {
                TextButton(onClick = onCancel) { Text("Отмена") }
                // Enabled once the name has a non-blank character; name and description go out as
                // typed, untrimmed.
                Button(onClick = { onCreate(CreateChannelInput(name, description, inviteOnly, announce, members)) }, enabled = name.isNotBlank()) {
                    Text("Создать")
                }
            }
        }
    }
}

/**
 * Lets a tap anywhere on the row toggle the box, not only a tap on the box itself.
 */
@Composable
private fun LabeledCheckbox(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    // The row passes the negated current value, the same value a tap on the checkbox would give.
    Row(Modifier.fillMaxWidth().clickable { onChange(!checked) }, verticalAlignment = Alignment.CenterVertically) {
        Checkbox(checked = checked, onCheckedChange = onChange)
        Text(label)
    }
}

/** A user of the direct chat picker; disabled while a chat is being created. */
@Composable
fun DirectChatUserRow(user: UserResponseData, baseUrl: String, enabled: Boolean, onClick: () -> Unit) {
    val colors = LocalWorkspaceColorsPalette.current
    // When enabled is false the row ignores taps.
    Row(
        Modifier.fillMaxWidth().clickable(enabled = enabled, onClick = onClick).padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Avatar(avatarUrn = user.avatar, baseUrl = baseUrl, color = null, name = user.displayableName(), size = 36, hasPadding = false)
        Text(user.displayableName(), color = colors.textHeaders, modifier = Modifier.padding(start = 8.dp))
    }
}

/** A channel of the browser with its member count. */
@Composable
fun ChannelBrowseRow(stream: Stream, memberCount: Int, onClick: () -> Unit) {
    val colors = LocalWorkspaceColorsPalette.current
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(stream.name, color = colors.textHeaders, fontWeight = FontWeight.SemiBold)
            // The description line is left out when it is blank.
            if (stream.description.isNotBlank()) Text(stream.description, color = colors.textAdditional50)
        }
        // The count is shown as given, including 0.
        Text("$memberCount", color = colors.textAdditional50)
    }
}
