/*
 * Draws one row of a message timeline in a lazy list, given the row's message index. It looks up
 * the message's topic and author from the shared state holders, and for mixed timelines its chat
 * as well. Mixed timelines get a FeedMessageCard; a single-stream timeline gets a StreamMessageRow
 * with spacing that depends on grouping. Both open callbacks go through openMessage. That function
 * shares openingMessageUuid and actionError with the screen, so only one open runs at a time and a
 * failed open shows in the screen's error row.
 */
package ru.ixvomex.workspace.beta.modules.feed

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController

import kotlinx.coroutines.CoroutineScope

import ru.ixvomex.workspace.beta.data.remote.dto.MessageResponse
import ru.ixvomex.workspace.beta.data.remote.dto.Stream
import ru.ixvomex.workspace.beta.data.remote.dto.TopicsResponseData
import ru.ixvomex.workspace.beta.data.remote.dto.UserResponseData
import ru.ixvomex.workspace.beta.modules.chatchannels.ChatViewModel

/**
 * Renders one timeline row, choosing card or stream row by kind.
 */
internal class FeedMessageItemContent(
    private val items: List<MessageResponse>,
    private val kind: MessageTimelineKind,
    private val actionError: MutableState<String?>,
    private val scope: CoroutineScope,
    private val chatViewModel: ChatViewModel,
    private val navController: NavHostController,
    private val topicsByStream: State<Map<String, List<TopicsResponseData>>>,
    private val users: State<List<UserResponseData>>,
    private val avatarBaseUrl: State<String?>,
    private val state: State<FeedUiState>,
    private val openingMessageUuid: MutableState<String?>,
    private val streams: State<List<Stream>>,
) {
    /**
     * State values are read during composition, so any change to topics, users, streams, avatar
     * base or the opening message recomposes the row.
     */
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // Throws when index is outside items. The screen passes messages both here and as the
        // list's count, so indices stay in range.
        val response = items[index]
        // Looks up the stream's topics, then the matching topic; null when either is absent.
        val topic = topicsByStreamOf(topicsByStream)[response.streamUuid].orEmpty().firstOrNull { it.uuid == response.topicUuid }
        // Null when the author is not in the loaded users.
        val author = usersOf(users).firstOrNull { it.uuid == response.authorUuid }
        // Only non-stream timelines resolve and pass the message's stream.
        if (kind != MessageTimelineKind.STREAM) {
            // A chat missing from the loaded streams gives null, and the card header then shows
            // only the topic name.
            val stream = streamsOf(streams).firstOrNull { it.uuid == response.streamUuid }
            // isOpening compares against the single message currently being opened, so only that
            // one row shows the spinner.
            FeedMessageCard(
                response,
                stream,
                topic,
                author,
                isOpening = openingMessageUuidOf(openingMessageUuid) == response.uuid,
                onOpen = {
                    openMessage(scope, openingMessageUuid, actionError, chatViewModel, navController, response, openInTopic = false)
                },
                onOpenInTopic = {
                    openMessage(scope, openingMessageUuid, actionError, chatViewModel, navController, response, openInTopic = true)
                },
            )
        } else {
            // A null avatar base becomes an empty string.
            val baseUrl = avatarBaseUrlOf(avatarBaseUrl).orEmpty()
            // Grouping reads state messages, not items, so index must refer to the same message in
            // both lists.
            val endsGroup = streamMessageGroupEndsAt(uiStateOf(state).messages, index)
            // The bottom padding is 12 dp after the last message of a run by one author in one
            // topic, and 2 dp inside a run. Consecutive messages from one author therefore sit
            // close together.
            StreamMessageRow(
                response,
                topic,
                author,
                baseUrl,
                endsGroup,
                isOpening = openingMessageUuidOf(openingMessageUuid) == response.uuid,
                onOpen = {
                    openMessage(scope, openingMessageUuid, actionError, chatViewModel, navController, response, openInTopic = false)
                },
                onOpenInTopic = {
                    openMessage(scope, openingMessageUuid, actionError, chatViewModel, navController, response, openInTopic = true)
                },
                modifier = Modifier.padding(bottom = streamMessageBottomSpacing(uiStateOf(state).messages, index).dp),
            )
        }
    }
}
