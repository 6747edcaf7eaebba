/*
 * Draws the chat list with folder chips above it and a sliding topic panel over it, all fed from
 * ChatViewModel's state flows. The small setters and getters at the top wrap Compose state holders
 * so that code receiving them can read and write screen state. When vm.selectedChat is set, its
 * topics load, and together with showDetail the panel slides in to 20% of the width. Dragging the
 * panel's header moves it, and on release it settles open or closed. The topic rename and create
 * dialogs store the request id the view model returns, and they close only when
 * lastCatalogActionResult reports that id succeeded. Folder create, rename, recolour and delete,
 * and the new-chat sheet, are dialogs driven by local flags.
 */
package ru.ixvomex.workspace.beta.modules.chatchannels

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Badge
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.navigation.NavHostController
import ru.ixvomex.workspace.beta.ChatFlow
import ru.ixvomex.workspace.beta.data.ChatListDensity
import ru.ixvomex.workspace.beta.data.remote.dto.FolderResponseData
import ru.ixvomex.workspace.beta.data.remote.dto.Stream
import ru.ixvomex.workspace.beta.data.remote.dto.TopicsResponseData
import ru.ixvomex.workspace.beta.modules.chooseserver.QueryState
import ru.ixvomex.workspace.beta.modules.profile.FolderSelectableChatRow
import ru.ixvomex.workspace.beta.ui.Avatar
import ru.ixvomex.workspace.beta.ui.CreateFolder
import ru.ixvomex.workspace.beta.ui.TopicActionsDialog
import ru.ixvomex.workspace.beta.ui.TopicNameDialog
import ru.ixvomex.workspace.beta.ui.theme.LocalWorkspaceColorsPalette
import kotlin.math.roundToInt

/**
 * Writes through the holder passed in, so the change reaches every reader of that same state
 * object.
 */
internal fun setTopicToManageUuid(state: MutableState<String?>, value: String?) {
    state.value = value
}

internal fun setTopicToRenameUuid(state: MutableState<String?>, value: String?) {
    state.value = value
}

/**
 * Reads the busy state at call time, so the caller gets the current value rather than one captured
 * earlier.
 */
internal fun isTopicActionBusy(state: State<Boolean>): Boolean = state.value

/**
 * Null means no topic action is waiting for its result.
 */
internal fun getPendingTopicActionRequestId(state: MutableState<Long?>): Long? = state.value

internal fun setPendingTopicActionRequestId(state: MutableState<Long?>, value: Long?) {
    state.value = value
}

/**
 * True while a finger drags the panel, which makes the animation target the drag offset.
 */
internal fun setDraggingPanel(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Offsets are pixels from the start edge; a larger value means the panel is further closed.
 */
internal fun setDragOffsetPx(state: MutableFloatState, value: Float) {
    state.floatValue = value
}

internal fun getDragOffsetPx(state: MutableFloatState): Float = state.floatValue

/**
 * Reads the panel's current animated offset in pixels.
 */
internal fun State<Float>.readAnimatedOffsetPx(): Float = value

/** The panel stays open when released in the open half of its travel. */
internal fun Float.topicPanelShouldStayOpen(openOffsetPx: Float, closedOffsetPx: Float): Boolean =
    this < (openOffsetPx + closedOffsetPx) / 2f

/** A divider follows every topic except the selected one and the one just above it. */
internal fun shouldShowTopicDividerAfter(index: Int, selectedTopicIndex: Int?): Boolean =
    selectedTopicIndex == null || (index != selectedTopicIndex && index != selectedTopicIndex - 1)

/**
 * The chat list: folder filter, chats with unread marks, and the topic panel of the opened
 * channel, which a drag to the side closes. Direct chats open their conversation instead.
 */
@Composable
fun ChatScreen(vm: ChatViewModel, nav: NavHostController) {
    val colors = LocalWorkspaceColorsPalette.current
    val scope = rememberCoroutineScope()
    // queryState decides between the error, loading and list views below.
    val queryState by vm.queryState.collectAsState()
    val visibleStreams by vm.visibleStreams.collectAsState()
    val folders by vm.folders.collectAsState()
    val selectedFolder by vm.selectedFolder.collectAsState()
    val selectedChat by vm.selectedChat.collectAsState()
    val streamTopics by vm.streamTopics.collectAsState()
    val unreadMentions by vm.unreadMentionStreamUuids.collectAsState()
    val baseUrl by vm.baseUrl.collectAsState()
    val density by vm.chatListDensity.collectAsState()
    val actionError by vm.actionError.collectAsState()
    val lastResult by vm.lastCatalogActionResult.collectAsState()
    // Kept as a State object rather than a delegate, so it can be handed on and read later with
    // its current value.
    val topicActionBusy = vm.topicActionBusy.collectAsState()

    var showDetail by remember { mutableStateOf(false) }
    var creatingChat by remember { mutableStateOf(false) }
    var creatingFolder by remember { mutableStateOf(false) }
    var folderToEdit by remember { mutableStateOf<FolderResponseData?>(null) }
    var renamingFolder by remember { mutableStateOf<FolderResponseData?>(null) }
    var creatingTopic by remember { mutableStateOf(false) }
    // These three stay MutableState objects, not delegates, because they are passed by reference
    // to TopicItemContent and to the dialog callbacks below.
    val topicToManageUuid = remember { mutableStateOf<String?>(null) }
    val topicToRenameUuid = remember { mutableStateOf<String?>(null) }
    val pendingTopicActionRequestId = remember { mutableStateOf<Long?>(null) }
    // Remembered once, so every row and the drag handler get the same lambda instance across
    // recompositions.
    val onShowDetailChange: (Boolean) -> Unit = remember { { showDetail = it } }

    // Runs once, when the screen first enters composition.
    LaunchedEffect(Unit) { loadServerSettings(vm) }
    // Reruns whenever the selected chat changes, and does nothing while it is null.
    LaunchedEffect(selectedChat) { selectedChat?.let { loadTopics(vm, it) } }
    // A finished action frees the pending slot; a successful one closes its dialogs.
    LaunchedEffect(lastResult) {
        // With no result yet the effect ends without changes.
        val result = lastResult ?: return@LaunchedEffect
        // Results for other request ids are ignored, e.g. pending id 7 and a result with id 6
        // leave the dialogs open. A failed matching result frees the slot but keeps the dialogs
        // open for another try.
        if (result.requestId == pendingTopicActionRequestId.value) {
            pendingTopicActionRequestId.value = null
            if (result.success) {
                topicToManageUuid.value = null
                topicToRenameUuid.value = null
                creatingTopic = false
            }
        }
    }

    Box(Modifier.fillMaxSize().background(colors.background)) {
        Column(Modifier.fillMaxSize()) {
            Row(Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("Чаты", fontWeight = FontWeight.Bold, color = colors.textHeaders, modifier = Modifier.weight(1f))
                TextButton(onClick = { nav.navigate(ChatFlow.FolderDisplay) }) { Text("Папки") }
                // Opens the folder-create dialog further down.
                TextButton(onClick = { creatingFolder = true }) { Text("Папка") }
                TextButton(onClick = { creatingChat = true }) { Text("Новый чат") }
            }
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.padding(horizontal = 16.dp)) {
                // The leading "Все" chip clears the folder filter and shows as selected when no
                // folder is selected.
                item { FilterChip(selected = selectedFolder == null, onClick = { vm.selectFolder(null) }, label = { Text("Все") }) }
                items(folders, key = { it.uuid }) { folder ->
                    Box {
                        FilterChip(
                            selected = selectedFolder?.uuid == folder.uuid,
                            onClick = { vm.selectFolder(folder) },
                            label = {
                                Text(
                                    folder.title,
                                    modifier = Modifier.combinedClickableCompat(onClick = { vm.selectFolder(folder) }, onLongClick = { folderToEdit = folder }),
                                )
                            },
                        )
                        // Only the folder whose uuid matches folderToEdit shows its menu; rename
                        // closes the menu and opens the rename dialog.
                        FolderMenu(vm, folder, expanded = folderToEdit?.uuid == folder.uuid, onDismiss = { folderToEdit = null }, onRename = {
                            folderToEdit = null
                            renamingFolder = folder
                        })
                    }
                }
            }
            // The error row stays until OK clears it in the view model.
            actionError?.let { message ->
                Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(message, color = colors.indicatorRed, modifier = Modifier.weight(1f))
                    TextButton(onClick = vm::clearActionError) { Text("OK") }
                }
            }
            when {
                // The error view replaces the list only when there is nothing to show; once
                // streams are loaded, an error leaves the list in place.
                queryState is QueryState.Error && visibleStreams.isEmpty() -> Column(
                    Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text((queryState as QueryState.Error).message, color = colors.textAdditional50)
                    Button(onClick = vm::retry) { Text("Повторить") }
                }
                // Likewise the spinner shows only while the list is empty, so a refresh keeps the
                // current chats visible.
                queryState is QueryState.Loading && visibleStreams.isEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
                else -> LazyColumn(Modifier.fillMaxSize()) {
                    // Each row receives the shared screen state, including the whole visible list,
                    // showDetail and its setter, and the topics per stream.
                    itemsIndexed(visibleStreams, key = chatItemKey, contentType = chatItemType) { idx, stream ->
                        ChatItemContent(
                            idx, stream, vm, showDetail, selectedChat, onShowDetailChange, nav, scope, visibleStreams, colors,
                            unreadMentions, baseUrl, selectedFolder, streamTopics, density,
                        )
                    }
                }
            }
        }

        // The topic panel slides in from the end; its handle drags it closed.
        BoxWithConstraints(Modifier.fillMaxSize()) {
            // The available width in pixels, since every offset below is in pixels.
            val widthPx = with(LocalDensity.current) { maxWidth.toPx() }
            // The open panel starts at 20% of the width and is 80% wide, so it reaches the end
            // edge; when closed it starts at the end and is fully off screen. E.g. width 1000px:
            // open 200, closed 1000, and topicPanelShouldStayOpen keeps it open for a release
            // below the midpoint 600.
            val openOffsetPx = widthPx * 0.2f
            val closedOffsetPx = widthPx
            val dragging = remember { mutableStateOf(false) }
            // Starts closed; the drag handler updates it while a drag runs.
            val dragOffsetPx = remember { mutableFloatStateOf(closedOffsetPx) }
            // Opens only when showDetail is set and a chat is selected.
            val targetOffsetPx = if (showDetail && selectedChat != null) openOffsetPx else closedOffsetPx
            // While dragging, the animation targets the drag offset; otherwise it targets the open
            // or closed position, so after release it moves on from where the finger left it.
            val animated = animateFloatAsState(if (dragging.value) dragOffsetPx.floatValue else targetOffsetPx, label = "topicPanel")
            val stream = selectedChat
            // The panel is composed only while part of it is on screen; once the close animation
            // reaches the closed offset, it leaves composition.
            if (stream != null && animated.value < closedOffsetPx) {
                val topics = streamTopics[stream.uuid].orEmpty()
                Column(
                    Modifier
                        .offset { IntOffset(animated.value.roundToInt(), 0) }
                        .width(maxWidth * 0.8f)
                        .fillMaxHeight()
                        .background(colors.surface)
                ) {
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .pointerInput(openOffsetPx, closedOffsetPx, targetOffsetPx) {
                                with(
                                    TopicPanelDragHandler(dragging, animated, dragOffsetPx, openOffsetPx, closedOffsetPx, onShowDetailChange, targetOffsetPx)
                                ) { invoke() }
                            }
                            .padding(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The visible drag handle bar.
                        Box(Modifier.size(width = 4.dp, height = 32.dp).background(colors.iconDisable, CircleShape))
                        Text(
                            stream.name,
                            fontWeight = FontWeight.Bold,
                            color = colors.textHeaders,
                            modifier = Modifier.weight(1f).padding(start = 8.dp),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        // Info and feed open routes for the selected stream; new topic opens the
                        // create dialog below.
                        TextButton(onClick = { nav.navigate(ChatFlow.ChannelInfo(stream.uuid)) }) { Text("Инфо") }
                        TextButton(onClick = { nav.navigate(ChatFlow.StreamFeed(stream.uuid, stream.name)) }) { Text("Лента") }
                        TextButton(onClick = { creatingTopic = true }) { Text("Новый топик") }
                    }
                    // Index of the topic holding the stream's last message, or null when none
                    // matches. In shouldShowTopicDividerAfter, index 3 hides the dividers after
                    // rows 2 and 3, and null shows them all.
                    val selectedTopicIndex = topics.indexOfFirst { it.uuid == stream.lastMessage?.topicUuid }.takeIf { it >= 0 }
                    val content = TopicItemContent(
                        topics, vm, topics, stream, nav, topicToManageUuid, topicToRenameUuid, topicActionBusy,
                        pendingTopicActionRequestId, selectedTopicIndex, colors,
                    )
                    LazyColumn(Modifier.fillMaxSize()) {
                        // Rows are keyed by topic uuid, and content receives the shared dialog
                        // state holders.
                        items(topics.size, key = { topics[it].uuid }) { index -> content(this, index) }
                    }
                }
            }
        }
    }

    // Searches the loaded topics of every stream, so the dialog shows only while a topic with that
    // uuid exists in some list.
    val topicToRename = topicToRenameUuid.value?.let { uuid -> streamTopics.values.flatten().firstOrNull { it.uuid == uuid } }
    if (topicToRename != null) {
        TopicNameDialog(
            title = "Переименовать топик",
            initialValue = topicToRename.name,
            isBusy = topicActionBusy.value,
            onConfirm = { name -> pendingTopicActionRequestId.value = vm.renameTopic(topicToRename, name) },
            onDismiss = { topicToRenameUuid.value = null },
        )
    }
    val streamForTopic = selectedChat
    // Requires a selected chat; if the selection clears, the dialog goes away.
    if (creatingTopic && streamForTopic != null) {
        TopicNameDialog(
            title = "Новый топик",
            initialValue = "",
            isBusy = topicActionBusy.value,
            confirmText = "Создать",
            onConfirm = { name -> pendingTopicActionRequestId.value = vm.createTopic(streamForTopic, name) },
            onDismiss = { creatingTopic = false },
        )
    }
    if (creatingFolder) {
        // Creating a folder closes the dialog at once, without waiting for the request.
        Dialog(onDismissRequest = { creatingFolder = false }) {
            Column {
                CreateFolder(onCreateButtonTap = { title ->
                    vm.createFolder(title)
                    creatingFolder = false
                }, onDismiss = { creatingFolder = false })
                // The chats picked here go into the new folder.
                val subscribedStreams by vm.subscribedStreams.collectAsState()
                // The picked chats come from vm.chatsToAdd; the handler, remembered per view
                // model, receives each tapped chat.
                val chatsToAdd by vm.chatsToAdd.collectAsState()
                val peers by vm.directChatPeers.collectAsState()
                val onChatToAdd = remember(vm) { ChatToAddChangeHandler(vm) }
                // Height is capped at 360dp, so long lists scroll inside the dialog.
                LazyColumn(Modifier.heightIn(max = 360.dp).padding(horizontal = 16.dp).background(colors.surface)) {
                    items(subscribedStreams, key = { it.uuid }) { stream ->
                        FolderSelectableChatRow(stream, stream.uuid in chatsToAdd, true, { onChatToAdd(stream) }) {
                            // Direct chats show the peer's avatar and name; other chats fall back
                            // to the stream name.
                            Avatar(avatarUrn = peers[stream.uuid]?.avatar, baseUrl = baseUrl.orEmpty(), color = null, name = peers[stream.uuid]?.displayableName() ?: stream.name, size = 32, hasPadding = false)
                        }
                    }
                }
            }
        }
    }
    // Renaming reuses CreateFolder, prefilled with the folder's current title.
    renamingFolder?.let { folder ->
        Dialog(onDismissRequest = { renamingFolder = null }) {
            CreateFolder(
                onCreateButtonTap = { title ->
                    vm.renameFolder(folder, title)
                    renamingFolder = null
                },
                onDismiss = { renamingFolder = null },
                initialName = folder.title,
                title = "Переименовать папку",
                submitLabel = "Сохранить",
            )
        }
    }
    if (creatingChat) {
        // Platform default width is turned off so the sheet can span the full screen width.
        Dialog(onDismissRequest = { creatingChat = false }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
            ChatCreationFlow(vm, nav, onClose = { creatingChat = false })
        }
    }
}

/** The folder colours a folder can take; null is the default. */
internal val folderColorValues: List<Long?> = listOf(null, 0xFF2F6FEDL, 0xFF2E9E5BL, 0xFFF08A24L, 0xFFE5484DL, 0xFF8E5CE6L)

/**
 * A dropdown of folder actions: rename, one entry per value in folderColorValues, and delete.
 * Every choice except rename calls the view model and then closes the menu.
 */
@Composable
private fun FolderMenu(vm: ChatViewModel, folder: FolderResponseData, expanded: Boolean, onDismiss: () -> Unit, onRename: () -> Unit) {
    DropdownMenu(expanded = expanded, onDismissRequest = onDismiss) {
        DropdownMenuItem(text = { Text("Переименовать") }, onClick = onRename)
        // The null entry is labelled "Без цвета" and has a transparent swatch; other values are
        // drawn through Color(Long) as ARGB.
        folderColorValues.forEach { value ->
            DropdownMenuItem(
                text = { Text(if (value == null) "Без цвета" else "Цвет") },
                leadingIcon = { Box(Modifier.size(16.dp).background(value?.let { Color(it) } ?: Color.Transparent, CircleShape)) },
                onClick = {
                    vm.recolorFolder(folder, value)
                    onDismiss()
                },
            )
        }
        // Deletion runs at once, with no confirmation step.
        DropdownMenuItem(text = { Text("Удалить") }, onClick = {
            vm.deleteFolder(folder)
            onDismiss()
        })
    }
}

/**
 * combinedClickable needs the experimental opt-in; this wrapper keeps that opt-in in one place.
 */
@OptIn(ExperimentalFoundationApi::class)
internal fun Modifier.combinedClickableCompat(onClick: () -> Unit, onLongClick: () -> Unit): Modifier =
    combinedClickable(onClick = onClick, onLongClick = onLongClick)

/**
 * One chat row: avatar, name, last topic, unread mark. A long press offers adding the chat to a
 * folder or removing it from the selected one, and pinning it there.
 */
@Composable
fun ChatChannel(
    stream: Stream,
    hasUnreadMention: Boolean,
    chatViewModel: ChatViewModel,
    baseUrl: String,
    isOpened: Boolean,
    isSplitMode: Boolean,
    selectedFolder: FolderResponseData?,
    lastMessageTopicName: String?,
    listDensity: ChatListDensity,
    stacksStreamHeader: (Stream) -> Boolean,
    onClick: () -> Unit,
) {
    // Each row collects unread counts, folders and direct-chat peers itself, so every row observes
    // these flows.
    val colors = LocalWorkspaceColorsPalette.current
    val unread by chatViewModel.unreadCounts.collectAsState()
    val folders by chatViewModel.folders.collectAsState()
    // Present only for chats that have a direct-chat peer; then the avatar and title use the peer
    // instead of the stream.
    val peer = chatViewModel.directChatPeers.collectAsState().value[stream.uuid]
    // Controls the long-press dropdown.
    var menu by remember { mutableStateOf(false) }
    val compact = listDensity == ChatListDensity.COMPACT
    // Compact density shrinks the avatar and padding and hides the subtitle.
    val avatarSize = if (compact) 36 else 44
    Box {
        Row(
            Modifier
                .fillMaxWidth()
                .background(if (isOpened) colors.cardBackgroundActive else Color.Transparent)
                .combinedClickableCompat(onClick = onClick, onLongClick = { menu = true })
                .padding(horizontal = 12.dp, vertical = if (compact) 6.dp else 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Avatar(avatarUrn = peer?.avatar, baseUrl = baseUrl, color = null, name = peer?.displayableName() ?: stream.name, size = avatarSize, hasPadding = false)
            // In split mode only the avatar shows, with no title, subtitle or badge.
            if (!isSplitMode) {
                Column(Modifier.weight(1f).padding(start = 8.dp)) {
                    Text(peer?.displayableName() ?: stream.name, fontWeight = FontWeight.SemiBold, color = colors.textHeaders, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    // When stacksStreamHeader accepts the stream, the subtitle is the last
                    // message's topic name; otherwise it is the last message text, and either may
                    // be null.
                    val subtitle = if (stacksStreamHeader(stream)) lastMessageTopicName else stream.lastMessage?.payload?.content
                    if (!compact && subtitle != null) {
                        Text(subtitle, color = colors.textAdditional50, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                }
                val count = unread[stream.uuid] ?: 0
                // A mention with no unread count shows a dot, e.g. count 0 with a mention gives
                // "•", while count 4 gives "4".
                if (hasUnreadMention || count > 0) {
                    Badge(containerColor = colors.noticeCounterBadge) { Text(if (count > 0) count.toString() else "•") }
                }
            }
        }
        DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
            // Pin and remove entries appear only when a folder is selected and it already holds
            // this chat.
            if (selectedFolder != null && chatViewModel.folderItem(stream, selectedFolder) != null) {
                val pinned = chatViewModel.folderItem(stream, selectedFolder)?.isPinned == true
                DropdownMenuItem(text = { Text(if (pinned) "Открепить" else "Закрепить") }, onClick = {
                    chatViewModel.setChatPinned(stream, selectedFolder, !pinned)
                    menu = false
                })
                DropdownMenuItem(text = { Text("Убрать из папки «${selectedFolder.title}»") }, onClick = {
                    chatViewModel.updateChatFolder(stream, selectedFolder, FolderChatMenuAction.REMOVE)
                    menu = false
                })
            }
            // Offers every folder that does not yet hold the chat, so a chat is never offered for
            // a folder it is already in.
            folders.filter { folder -> chatViewModel.folderItem(stream, folder) == null }.forEach { folder ->
                DropdownMenuItem(text = { Text("В папку «${folder.title}»") }, onClick = {
                    chatViewModel.updateChatFolder(stream, folder, FolderChatMenuAction.ADD)
                    menu = false
                })
            }
        }
    }
}

/** One topic of the panel; a click opens its conversation, a long press its actions. */
@Composable
fun ChatTopic(
    vm: ChatViewModel,
    topic: TopicsResponseData,
    label: String,
    stream: Stream,
    nav: NavHostController,
    isLastMessageTopic: Boolean,
    isManaged: Boolean,
    isBusy: Boolean,
    onManage: () -> Unit,
    onDismissManage: () -> Unit,
    onRename: () -> Unit,
    onMarkRead: () -> Unit,
    onToggleDone: () -> Unit,
    onNotificationMode: (String) -> Unit,
) {
    val colors = LocalWorkspaceColorsPalette.current
    // The last-message topic gets a highlighted background. A tap calls vm.clearSelectedChat
    // before navigating; the route passes userId as null and takes the direct flag from
    // isDirectProviderChat.
    Row(
        Modifier
            .fillMaxWidth()
            .background(if (isLastMessageTopic) colors.cardBackgroundBase else Color.Transparent)
            .combinedClickableCompat(
                onClick = {
                    vm.clearSelectedChat()
                    nav.navigate(
                        ChatFlow.ChatDialog(
                            title = stream.name,
                            chatId = stream.uuid,
                            topicName = topic.name,
                            topicUuid = topic.uuid,
                            isDirectMessages = isDirectProviderChat(stream),
                            userId = null,
                        )
                    )
                },
                onLongClick = onManage,
            )
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Done topics are drawn in the secondary text colour.
        Text(
            label,
            color = if (topic.isDone) colors.textAdditional50 else colors.textHeaders,
            modifier = Modifier.weight(1f),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // A badge appears only for a positive unread count.
        if (topic.unreadCount > 0) Badge(containerColor = colors.noticeCounterBadge) { Text(topic.unreadCount.toString()) }
    }
    // The actions dialog shows for the row the caller marks as managed, and all its callbacks come
    // from the caller.
    if (isManaged) {
        TopicActionsDialog(
            canManage = true,
            topic = topic,
            isBusy = isBusy,
            onDismiss = onDismissManage,
            onRename = onRename,
            onMarkRead = onMarkRead,
            onToggleDone = onToggleDone,
            onNotifications = onNotificationMode,
        )
    }
}
