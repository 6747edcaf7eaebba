/*
 * Runs the share dialog as a two-step picker. While no stream is chosen, it lists the subscribed
 * streams filtered by the search text; once one is chosen, it loads that stream's topics and lists
 * them in display order. The confirm button builds a draft target from the chosen stream and topic
 * and hands it to submitIncomingShare in a coroutine. The submitting flag blocks dismissal and
 * disables every button until that state turns false again.
 */
package ru.ixvomex.workspace.beta.modules.share

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.selection.selectable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import ru.ixvomex.workspace.beta.data.ConversationStateStore
import ru.ixvomex.workspace.beta.modules.chatchannels.ChatViewModel
import ru.ixvomex.workspace.beta.modules.chatchannels.isDirectProviderChat
import ru.ixvomex.workspace.beta.modules.chatchannels.orderTopicsForDisplay

/**
 * Puts a share into a draft: the user picks one of the chats (searchable by name), then a topic of
 * it; the text and files go into that conversation's draft and [onNavigateToTarget] opens it.
 * [onDismiss] leaves without saving anything.
 */
@Composable
fun IncomingShareDialog(
    request: IncomingShareRequest,
    viewModel: ChatViewModel,
    conversationStateStore: ConversationStateStore,
    onDismiss: () -> Unit,
    onNavigateToTarget: (IncomingShareDraftTarget) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Each piece of dialog state here is remembered by requestId, so a new share starts with an
    // empty query, no selection and no progress, and shows that request's own validation error
    // from the start.
    val query = remember(request.requestId) { mutableStateOf("") }
    val error = remember(request.requestId) { mutableStateOf(request.validationError) }
    // An empty string matches no stream uuid, and that is how "no chat chosen yet" is represented.
    val selectedStreamUuid = remember(request.requestId) { mutableStateOf("") }
    val selectedTopicUuid = remember(request.requestId) { mutableStateOf<String?>(null) }
    val submitting = remember(request.requestId) { mutableStateOf(false) }
    val topicsLoading = remember(request.requestId) { mutableStateOf(false) }
    val streams by viewModel.subscribedStreams.collectAsState()
    val topicsByStream by viewModel.streamTopics.collectAsState()
    // The selection is resolved against the current stream list on each composition; if the chosen
    // stream leaves the list, stream becomes null and the dialog falls back to the chat step.
    val stream = streams.firstOrNull { it.uuid == selectedStreamUuid.value }
    // Topics come from the view model's per-stream map and stay empty until loadTopics has filled
    // the entry for this stream.
    val topics = stream?.let { orderTopicsForDisplay(topicsByStream[it.uuid].orEmpty()) }.orEmpty()
    val topic = topics.firstOrNull { it.uuid == selectedTopicUuid.value }

    // Re-runs whenever the chosen stream changes, including back to none. The topic choice is
    // always cleared first, and for a chosen stream the progress bar is shown while loadTopics
    // runs.
    LaunchedEffect(stream?.uuid) {
        selectedTopicUuid.value = null
        if (stream != null) {
            topicsLoading.value = true
            viewModel.loadTopics(stream)
            topicsLoading.value = false
        }
    }

    // While submitting, tapping outside or pressing back does not close the dialog.
    AlertDialog(
        onDismissRequest = { if (!submitting.value) onDismiss() },
        title = { Text(stream?.name ?: "Поделиться в чат", maxLines = 1, overflow = TextOverflow.Ellipsis) },
        text = {
            Column {
                error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                if (submitting.value || topicsLoading.value) LinearProgressIndicator(Modifier.fillMaxWidth())
                if (stream == null) {
                    OutlinedTextField(
                        value = query.value,
                        onValueChange = { query.value = it },
                        label = { Text("Поиск чата") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    // The query is trimmed first, and contains("") is true, so a blank query lists
                    // every stream.
                    val found = streams.filter { it.name.contains(query.value.trim(), ignoreCase = true) }
                    val row = ShareStreamItem(found, query, error, request, selectedStreamUuid, submitting)
                    LazyColumn(Modifier.heightIn(max = 360.dp)) {
                        // Rows are keyed by stream uuid, so their item state follows the stream
                        // while the filter changes.
                        items(found.size, key = { found[it].uuid }) { index -> with(row) { Content(index) } }
                    }
                } else {
                    val row = IncomingShareTopicItem(topics, topics, selectedTopicUuid, submitting, topicsLoading)
                    LazyColumn(Modifier.heightIn(max = 360.dp)) {
                        items(topics.size, key = { topics[it].uuid }) { index -> row(this, index) }
                    }
                }
            }
        },
        confirmButton = {
            TextButton(
                enabled = stream != null && topic != null && !submitting.value,
                onClick = {
                    if (stream == null || topic == null) return@TextButton
                    val direct = isDirectProviderChat(stream)
                    val destination = IncomingShareDraftTarget(
                        streamUuid = stream.uuid,
                        topicUuid = topic.uuid,
                        chatTitle = stream.name,
                        topicName = if (direct) null else topic.name,
                        isDirectMessages = direct,
                    )
                    submitting.value = true
                    scope.launch {
                        // submitIncomingShare receives the error and submitting states together
                        // with onNavigateToTarget. submitting was set to true before launch, so
                        // the button stays disabled and a second tap can't start another submit
                        // until that state is false.
                        submitIncomingShare(request, viewModel, context, destination, conversationStateStore, onNavigateToTarget, error, submitting)
                    }
                },
            ) { Text("В черновик") }
        },
        dismissButton = {
            Row {
                if (stream != null) {
                    // Back clears the stream selection; stream then becomes null, which re-runs
                    // the effect above and also drops the chosen topic.
                    TextButton(onClick = { selectedStreamUuid.value = "" }, enabled = !submitting.value) { Text("Назад") }
                }
                // Cancel saves nothing and, like Back, is disabled while a submit runs.
                TextButton(onClick = onDismiss, enabled = !submitting.value) { Text("Отмена") }
            }
        },
    )
}
