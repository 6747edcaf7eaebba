/*
 * Renders one row of the drafts list by index. It resolves the chat and topic names from the
 * loaded streams and topics, falls back to the draft's saved route, and then to placeholders. It
 * marks the row as loading while the view model is busy with it or while it is being opened. It
 * hands DraftCard remembered action objects, each of which clears or routes action errors through
 * the shared actionErrorState.
 */
package ru.ixvomex.workspace.beta.modules.drafts

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController

import kotlinx.coroutines.CoroutineScope

import ru.ixvomex.workspace.beta.data.remote.dto.Stream
import ru.ixvomex.workspace.beta.data.remote.dto.TopicsResponseData
import ru.ixvomex.workspace.beta.modules.chatchannels.ChatViewModel
import ru.ixvomex.workspace.beta.modules.chatchannels.isDirectProviderChat

internal class DraftItemContent(
    private val items: List<DraftListItem>,
    private val uiState: State<DraftsUiState>,
    private val actionErrorState: MutableState<String?>,
    private val scope: CoroutineScope,
    private val chatViewModel: ChatViewModel,
    private val draftsViewModel: DraftsViewModel,
    private val navController: NavHostController,
    private val streamsState: State<List<Stream>>,
    private val topicsByStreamState: State<Map<String, List<TopicsResponseData>>>,
    private val openingKeyState: MutableState<String?>
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val item = items[index]
        // singleOrNull gives null when no stream or more than one stream matches, and the route
        // fallbacks below then apply.
        val stream = currentStreams(streamsState).singleOrNull { it.uuid == item.streamUuid }
        val topic = currentTopicsByStream(topicsByStreamState)[item.streamUuid]
            .orEmpty()
            .singleOrNull { it.uuid == item.topicUuid }
        val route = item.localState?.route
        // The stream that was found decides. Without one, the route's flag decides. With neither,
        // the result is false.
        val isDirectMessages = stream?.let(::isDirectProviderChat) ?: route?.isDirectMessages == true
        // For example, a draft whose stream is not loaded and which has no route shows the
        // placeholder built from its streamUuid.
        val streamName = stream?.name ?: route?.chatTitle ?: "Чат ${item.streamUuid}"
        // Direct chats have no topic
        val topicName = if (isDirectMessages) {
            null
        } else {
            topic?.name ?: route?.topicName ?: "Топик ${item.topicUuid}"
        }
        // Both checks use item.key, the same key that DraftItemKey gives the list.
        val isLoading = currentUiState(uiState).busyKeys.contains(item.key) ||
            currentOpeningKey(openingKeyState) == item.key
        // Remembering on these keys keeps the same callback object across recompositions until the
        // item or one of the listed dependencies changes.
        val openDraft = remember(
            uiState,
            actionErrorState,
            scope,
            chatViewModel,
            draftsViewModel,
            navController,
            item
        ) {
            OpenDraftAction(
                item,
                scope,
                openingKeyState,
                uiState,
                actionErrorState,
                chatViewModel,
                draftsViewModel,
                navController
            )
        }
        // The three actions below follow the same pattern. Each is rebuilt only when the error
        // state, the view model or the item changes.
        val deleteDraft = remember(actionErrorState, draftsViewModel, item) {
            DeleteDraftAction(draftsViewModel, item, actionErrorState)
        }
        val retryDraft = remember(actionErrorState, draftsViewModel, item) {
            RetryDraftAction(draftsViewModel, item, actionErrorState)
        }
        val acceptServerVersion = remember(actionErrorState, draftsViewModel, item) {
            AcceptServerVersionAction(draftsViewModel, item, actionErrorState)
        }
        val keepLocalVersion = remember(actionErrorState, draftsViewModel, item) {
            KeepLocalVersionAction(draftsViewModel, item, actionErrorState)
        }
        // DraftCard receives only resolved names and callbacks, so it needs no access to the view
        // models or state holders.
        DraftCard(
            item = item,
            streamName = streamName,
            topicName = topicName,
            isDirectMessages = isDirectMessages,
            isLoading = isLoading,
            onOpenChat = openDraft,
            onDeleteDraft = deleteDraft,
            onRetrySend = retryDraft,
            onAcceptServerEdit = acceptServerVersion,
            onKeepLocalEdit = keepLocalVersion
        )
    }
}
