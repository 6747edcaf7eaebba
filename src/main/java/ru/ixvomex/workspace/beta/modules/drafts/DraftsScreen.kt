/*
 * Lists the drafts from DraftsViewModel and opens each in the chat dialog, using ChatViewModel's
 * streams and topics to name the conversation. Screen-local state holds two values. One is an
 * action error, shown in place of the view model's error. The other is the key of the draft being
 * opened, which blocks another open until the first ends. DraftItemContent builds the rows from
 * the same holders, and openDraft gets a storage slot from the view model before it navigates.
 */
package ru.ixvomex.workspace.beta.modules.drafts

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.ixvomex.workspace.beta.ChatFlow
import ru.ixvomex.workspace.beta.data.PersistedDraftSyncStatus
import ru.ixvomex.workspace.beta.data.remote.dto.Stream
import ru.ixvomex.workspace.beta.data.remote.dto.TopicsResponseData
import ru.ixvomex.workspace.beta.modules.chatchannels.ChatViewModel
import ru.ixvomex.workspace.beta.modules.chatchannels.isDirectProviderChat

/** The account's drafts, each opening its conversation with the draft in the composer. */
@Composable
fun DraftsScreen(viewModel: DraftsViewModel, chatViewModel: ChatViewModel, navController: NavHostController) {
    val uiState = viewModel.uiState.collectAsState()
    val streamsState = chatViewModel.streams.collectAsState()
    val topicsByStreamState = chatViewModel.streamTopics.collectAsState()
    val actionErrorState = remember { mutableStateOf<String?>(null) }
    val openingKeyState = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    val items = currentUiState(uiState).items
    // Keyed on the view model, so the list reloads when the screen enters composition, not on
    // every recomposition.
    LaunchedEffect(viewModel) { viewModel.reload() }
    Column(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = { navController.popBackStack() }) { Text("Назад") }
            Text("Черновики", style = MaterialTheme.typography.titleLarge)
        }
        (actionErrorState.value ?: currentUiState(uiState).error)?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        when {
            // The spinner shows only while there is nothing to list; a reload with items already
            // present keeps them visible without it.
            items.isEmpty() && currentUiState(uiState).isLoading -> CircularProgressIndicator(Modifier.align(Alignment.CenterHorizontally))
            items.isEmpty() -> Text("Черновиков нет", color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        val content = DraftItemContent(
            items,
            uiState,
            actionErrorState,
            scope,
            chatViewModel,
            viewModel,
            navController,
            streamsState,
            topicsByStreamState,
            openingKeyState,
        )
        LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // LazyColumn rejects duplicate keys, so DraftItemKey must give each item a distinct
            // key. Stable keys let a row keep its state when a reload reorders the list.
            items(items.size, key = { DraftItemKey(items[it]) }) { index -> content(this, index) }
        }
    }
}

internal fun setActionError(actionErrorState: MutableState<String?>, message: String?) {
    actionErrorState.value = message
}

/**
 * Called in composition, these readers subscribe it to the holder; called from a callback, they
 * read the latest value.
 */
internal fun currentStreams(streamsState: State<List<Stream>>): List<Stream> = streamsState.value

internal fun currentTopicsByStream(topicsByStreamState: State<Map<String, List<TopicsResponseData>>>): Map<String, List<TopicsResponseData>> =
    topicsByStreamState.value

internal fun currentUiState(uiState: State<DraftsUiState>): DraftsUiState = uiState.value

internal fun currentOpeningKey(openingKeyState: MutableState<String?>): String? = openingKeyState.value

/**
 * Opens [draft]'s conversation with the draft as the composer's storage slot; one draft opens at a
 * time, and not one that an action is working on.
 */
internal fun openDraft(
    scope: CoroutineScope,
    openingKeyState: MutableState<String?>,
    uiState: State<DraftsUiState>,
    actionErrorState: MutableState<String?>,
    chatViewModel: ChatViewModel,
    draftsViewModel: DraftsViewModel,
    navController: NavHostController,
    draft: DraftListItem,
) {
    // Does nothing while another draft is opening, or while an action holds this draft's key in
    // busyKeys.
    if (currentOpeningKey(openingKeyState) != null || draft.key in currentUiState(uiState).busyKeys) return
    // Set before launching, so a second tap on the main thread sees it even before the coroutine
    // starts.
    openingKeyState.value = draft.key
    setActionError(actionErrorState, null)
    scope.launch {
        try {
            // For a draft that exists only on the server, storageSlot first writes a local copy,
            // so the conversation finds its text under the returned key.
            val slot = draftsViewModel.storageSlot(draft)
            if (slot == null) {
                setActionError(actionErrorState, "Не удалось открыть черновик")
                return@launch
            }
            // singleOrNull gives null both for no match and for several streams sharing the uuid;
            // the stored route then supplies the name and the direct flag.
            val stream = chatViewModel.streams.value.singleOrNull { it.uuid == draft.streamUuid }
            val topic = chatViewModel.streamTopics.value[draft.streamUuid].orEmpty().singleOrNull { it.uuid == draft.topicUuid }
            val route = draft.localState?.route
            // The loaded stream decides the direct-chat flag when it is found, otherwise the
            // stored route does; with neither, the draft opens as a topic chat.
            val isDirectMessages = stream?.let(::isDirectProviderChat) ?: route?.isDirectMessages == true
            // The title falls back from the stream name to the route's title to one built from the
            // stream uuid. Direct chats get no topic name, and an empty topicUuid is passed as
            // null.
            navController.navigate(
                ChatFlow.ChatDialog(
                    title = stream?.name ?: route?.chatTitle ?: "Чат ${draft.streamUuid}",
                    chatId = draft.streamUuid,
                    topicName = if (isDirectMessages) null else topic?.name ?: route?.topicName,
                    topicUuid = draft.topicUuid.ifEmpty { null },
                    isDirectMessages = isDirectMessages,
                    userId = null,
                    draftStorageSlot = slot,
                )
            )
        } finally {
            // Runs in finally, so a missing slot, a thrown error or cancellation still frees the
            // screen for the next open.
            openingKeyState.value = null
        }
    }
}

/** One draft: where it is, its text, and the actions its sync state allows. */
@Composable
internal fun DraftCard(
    item: DraftListItem,
    streamName: String,
    topicName: String?,
    isDirectMessages: Boolean,
    isLoading: Boolean,
    onOpenChat: () -> Unit,
    onDeleteDraft: () -> Unit,
    onRetrySend: () -> Unit,
    onAcceptServerEdit: () -> Unit,
    onKeepLocalEdit: () -> Unit,
) {
    // The card opens the chat but is disabled while an action runs on this draft, like its
    // buttons.
    Card(Modifier.fillMaxWidth().clickable(enabled = !isLoading, onClick = onOpenChat)) {
        Column(Modifier.padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    if (isDirectMessages || topicName == null) streamName else "$streamName › $topicName",
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                )
                if (isLoading) CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
            }
            // A draft with blank text shows its attachment count instead, for example "Вложений:
            // 2".
            Text(
                item.text.ifBlank { "Вложений: ${item.attachmentCount}" },
                maxLines = 3,
                overflow = TextOverflow.Ellipsis,
            )
            // Only FAILED and CONFLICT add a line, and a CONFLICT without conflict data adds
            // nothing.
            when (item.syncStatus) {
                PersistedDraftSyncStatus.FAILED -> Text("Не сохранён на сервере", color = MaterialTheme.colorScheme.error)
                PersistedDraftSyncStatus.CONFLICT -> item.conflict?.let {
                    Text("На другом устройстве: ${it.serverContent}", color = MaterialTheme.colorScheme.error, maxLines = 3)
                }
                else -> Unit
            }
            Row {
                // FAILED offers a resend, and CONFLICT offers taking the server's text or keeping
                // this device's. Delete is offered in every status.
                when (item.syncStatus) {
                    PersistedDraftSyncStatus.FAILED -> TextButton(onClick = onRetrySend, enabled = !isLoading) { Text("Повторить") }
                    PersistedDraftSyncStatus.CONFLICT -> {
                        TextButton(onClick = onAcceptServerEdit, enabled = !isLoading) { Text("Взять с сервера") }
                        TextButton(onClick = onKeepLocalEdit, enabled = !isLoading) { Text("Оставить мою") }
                    }
                    else -> Unit
                }
                TextButton(onClick = onDeleteDraft, enabled = !isLoading) { Text("Удалить") }
            }
        }
    }
}
