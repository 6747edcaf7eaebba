/*
 * Builds the timeline screen and the helpers it shares with its rows. FeedScreen collects the
 * timeline from FeedViewModel and chats, topics, users and the avatar base from ChatViewModel. It
 * shows a header, an error row, a first-load spinner and a lazy list whose optional first item
 * loads older messages. captureAnchorAndLoadOlder saves the first visible message before an older
 * page loads, and an effect on the message list scrolls back to it or, once, to the newest
 * message.
 */
package ru.ixvomex.workspace.beta.modules.feed

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.ixvomex.workspace.beta.R
import ru.ixvomex.workspace.beta.data.remote.dto.MessageResponse
import ru.ixvomex.workspace.beta.data.remote.dto.Stream
import ru.ixvomex.workspace.beta.data.remote.dto.TopicsResponseData
import ru.ixvomex.workspace.beta.data.remote.dto.UserResponseData
import ru.ixvomex.workspace.beta.modules.chatchannels.ChatViewModel
import ru.ixvomex.workspace.beta.ui.theme.LocalWorkspaceColorsPalette

/**
 * Readers and a writer for state holders. Reading through them in composition or snapshotFlow
 * subscribes the caller exactly as reading value directly would.
 */
internal fun uiStateOf(state: State<FeedUiState>): FeedUiState = state.value
internal fun topicsByStreamOf(state: State<Map<String, List<TopicsResponseData>>>) = state.value
internal fun usersOf(state: State<List<UserResponseData>>): List<UserResponseData> = state.value
internal fun streamsOf(state: State<List<Stream>>): List<Stream> = state.value
internal fun avatarBaseUrlOf(state: State<String?>): String? = state.value
internal fun openingMessageUuidOf(state: MutableState<String?>): String? = state.value
internal fun isPaginationArmed(state: MutableState<Boolean>): Boolean = state.value
internal fun setPaginationArmed(state: MutableState<Boolean>, armed: Boolean) {
    state.value = armed
}

/**
 * Remembers the first visible message and how far it is scrolled past (none when the button above
 * it shows), so the list can put it back in place once the older page is in, disarms pagination
 * and loads the older page. The first visible index is read, not the layout: right after a jump it
 * is already new while the layout is not.
 */
internal fun captureAnchorAndLoadOlder(
    listState: LazyListState,
    feedViewModel: FeedViewModel,
    state: State<FeedUiState>,
    pendingAnchorUuid: MutableState<String?>,
    pendingAnchorOffset: MutableState<Int>,
    paginationArmed: MutableState<Boolean>,
) {
    // While older pages remain, list item 0 is the load button, so a list index is one more than
    // its message index.
    val header = if (uiStateOf(state).hasMore) 1 else 0
    val first = listState.firstVisibleItemIndex
    // With hasMore true, a first visible item of 5 saves messages[4], and a first visible item of
    // 0 (the button) clamps to messages[0]. The result is null when there are no messages.
    pendingAnchorUuid.value = uiStateOf(state).messages.getOrNull(maxOf(first - header, 0))?.uuid
    // When the button is the first visible item, its scroll offset doesn't belong to any message,
    // so 0 is saved and the anchor is placed at the top.
    pendingAnchorOffset.value = if (first >= header) listState.firstVisibleItemScrollOffset else 0
    setPaginationArmed(paginationArmed, false)
    feedViewModel.loadOlder()
}

/** Resolves the message's conversation (its own topic) and opens it, or shows why it can't. */
internal fun openMessage(
    scope: CoroutineScope,
    openingMessageUuid: MutableState<String?>,
    actionError: MutableState<String?>,
    chatViewModel: ChatViewModel,
    navController: NavHostController,
    message: MessageResponse,
    openInTopic: Boolean,
) {
    // A tap is ignored while any message is opening. The uuid acts as the busy flag and also
    // drives the spinner.
    if (openingMessageUuid.value != null) return
    openingMessageUuid.value = message.uuid
    // Clears the previous open error before a new attempt.
    actionError.value = null
    scope.launch {
        try {
            val result = chatViewModel.resolveFeedMessageNavigation(message, openInTopic)
            val route = result.route
            // Without a route, shows the resolver's error or the fixed fallback text when it gave
            // none.
            if (route != null) navController.navigate(route) else actionError.value = result.error ?: "Не удалось открыть сообщение"
        } finally {
            // finally clears the busy flag even when resolution throws or the scope is cancelled,
            // so later taps are not blocked.
            openingMessageUuid.value = null
        }
    }
}

/** A run of messages by one author in one topic is a group; the last of the list ends one too. */
internal fun streamMessageGroupEndsAt(messages: List<MessageResponse>, index: Int): Boolean {
    // The last message has no next, so it always ends a group. For example, authors A, A, B in one
    // topic give false, true, true.
    val next = messages.getOrNull(index + 1) ?: return true
    return next.authorUuid != messages[index].authorUuid || next.topicUuid != messages[index].topicUuid
}

/**
 * Feeds the bottom padding of stream rows.
 */
internal fun streamMessageBottomSpacing(messages: List<MessageResponse>, index: Int): Int =
    if (streamMessageGroupEndsAt(messages, index)) 12 else 2

/**
 * For STREAM the title is the given stream name, and a null name gives an empty title.
 */
private fun feedTitle(kind: MessageTimelineKind, streamName: String?): String = when (kind) {
    MessageTimelineKind.FEED -> "Лента"
    MessageTimelineKind.STARRED -> "Избранное"
    MessageTimelineKind.PINNED -> "Закреплённые"
    MessageTimelineKind.MENTIONS -> "Упоминания"
    MessageTimelineKind.STREAM -> streamName.orEmpty()
}

/**
 * A message timeline, oldest at the top: it opens at the newest message, loads the older page when
 * scrolled back to the top (or by the button) and keeps the first visible message in place. A tap
 * opens the message's conversation, "open in topic" its topic.
 */
@Composable
fun FeedScreen(
    viewModel: FeedViewModel,
    chatViewModel: ChatViewModel,
    navController: NavHostController,
    timelineKind: MessageTimelineKind,
    streamName: String? = null,
    streamUuid: String? = null,
) {
    val palette = LocalWorkspaceColorsPalette.current
    val state = viewModel.uiState.collectAsState()
    val streams = chatViewModel.streams.collectAsState()
    val topicsByStream = chatViewModel.streamTopics.collectAsState()
    val users = chatViewModel.users.collectAsState()
    val avatarBaseUrl = chatViewModel.baseUrl.collectAsState()
    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()
    // Keyed on streamUuid, so switching streams resets opening, error, anchor, pagination and
    // shownNewest. The one-time scroll to the newest message then runs again.
    val openingMessageUuid = remember(streamUuid) { mutableStateOf<String?>(null) }
    val actionError = remember(streamUuid) { mutableStateOf<String?>(null) }
    val pendingAnchorUuid = remember(streamUuid) { mutableStateOf<String?>(null) }
    val pendingAnchorOffset = remember(streamUuid) { mutableStateOf(0) }
    val paginationArmed = remember(streamUuid) { mutableStateOf(false) }
    val shownNewest = remember(streamUuid) { mutableStateOf(false) }
    val messages = uiStateOf(state).messages
    // 1 while the load-older button is the list's first item. Every message's list index is
    // shifted by this amount.
    val headerItems = if (uiStateOf(state).hasMore) 1 else 0

    // Launched once per list state. Each change of the first visible index goes to
    // FeedPaginationCollector, which shares the armed flag and the anchor holders with the load
    // button.
    LaunchedEffect(listState) {
        snapshotFlow { listState.firstVisibleItemIndex }.collect(
            FeedPaginationCollector(paginationArmed, state, listState, viewModel, pendingAnchorUuid, pendingAnchorOffset)
        )
    }
    // Reruns whenever the message list changes. A saved anchor is restored only once loadingOlder
    // is false, so an emission during loading leaves it pending. An anchor no longer in the list
    // is dropped without scrolling.
    LaunchedEffect(messages) {
        val anchor = pendingAnchorUuid.value
        if (anchor != null && !uiStateOf(state).loadingOlder) {
            val index = messages.indexOfFirst { it.uuid == anchor }
            // For example, an anchor at message 7 with the button still shown scrolls to list item
            // 8 at the saved offset.
            if (index >= 0) listState.scrollToItem(index + headerItems, pendingAnchorOffset.value)
            pendingAnchorUuid.value = null
        } else if (anchor == null && !shownNewest.value && messages.isNotEmpty()) {
            listState.scrollToItem(messages.lastIndex + headerItems)
            shownNewest.value = true
        }
    }

    Column(Modifier.fillMaxSize().background(palette.surface)) {
        Row(Modifier.fillMaxWidth().padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = { navController.popBackStack() }) {
                Icon(painter = painterResource(R.drawable.arrow_back), contentDescription = "Back")
            }
            Text(feedTitle(timelineKind, streamName), style = MaterialTheme.typography.titleLarge, color = palette.textHeaders)
        }
        // A load error takes precedence over an open error. Only the load error offers Retry; an
        // open error clears on the next tap.
        val error = uiStateOf(state).error ?: actionError.value
        if (error != null) {
            Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(error, Modifier.weight(1f), color = palette.textAdditional50)
                if (uiStateOf(state).error != null) {
                    TextButton(onClick = { viewModel.retry() }, content = ComposableSingletonsFeedScreen.retryLabel)
                }
            }
        }
        // Shows only for a first load with nothing to display. While an older page loads, the
        // existing messages stay visible.
        if (uiStateOf(state).loading && messages.isEmpty()) {
            CircularProgressIndicator(Modifier.align(Alignment.CenterHorizontally).padding(24.dp))
        }
        // Rebuilt on each composition with the current message list; the row reads the state
        // holders itself.
        val row = FeedMessageItemContent(
            messages, timelineKind, actionError, scope, chatViewModel, navController, topicsByStream, users, avatarBaseUrl, state,
            openingMessageUuid, streams,
        )
        // weight makes the list take the space left under the header, error and spinner.
        LazyColumn(Modifier.weight(1f).fillMaxWidth(), state = listState) {
            if (headerItems > 0) {
                // A fixed key that can't collide with message keys, which are uuids.
                item(key = "load-older") {
                    // Disabled while an older page loads, so repeated presses don't send parallel
                    // requests.
                    Button(
                        onClick = CaptureAnchorAction(listState, viewModel, state, pendingAnchorUuid, pendingAnchorOffset, paginationArmed),
                        enabled = !uiStateOf(state).loadingOlder,
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                        content = ComposableSingletonsFeedScreen.loadOlderLabel,
                    )
                }
            }
            // Keying by uuid keeps existing rows' identity when an older page is prepended, which
            // the anchor restore relies on to find its message.
            items(
                count = messages.size,
                key = FeedMessageItemKey({ _, message -> message.uuid }, messages),
                contentType = FeedMessageItemContentType(messages),
            ) { index -> row(this, index) }
        }
    }
}
