/*
 * Handles a tap on a chat stream. A direct provider chat with a default topic hides the detail
 * panel and navigates straight to that topic's dialog. Any other stream shows the detail panel and
 * becomes the selected chat, from a coroutine on the supplied scope.
 */
package ru.ixvomex.workspace.beta.modules.chatchannels

import androidx.navigation.NavHostController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.ixvomex.workspace.beta.ChatFlow
import ru.ixvomex.workspace.beta.data.remote.dto.Stream

internal class ChatOpenAction(
    private val stream: Stream,
    private val onShowDetailChange: (Boolean) -> Unit,
    private val navController: NavHostController,
    private val scope: CoroutineScope,
    private val chatViewModel: ChatViewModel
) : () -> Unit {
    override fun invoke() {
        val defaultTopicUuid = stream.defaultTopicUuid
        // Direct provider chats with a default topic skip the detail panel and open that topic
        // straight away as a direct conversation.
        if (isDirectProviderChat(stream) && defaultTopicUuid != null) {
            onShowDetailChange(false)
            navController.navigate(
                ChatFlow.ChatDialog(
                    title = chatViewModel.directChatPeers.value[stream.uuid]?.displayableName() ?: stream.name,
                    chatId = stream.uuid,
                    topicName = null,
                    topicUuid = defaultTopicUuid,
                    isDirectMessages = true,
                    userId = null
                )
            )
            // Returning here keeps the selection path below from also reopening the detail panel.
            return
        }
        scope.launch {
            onShowDetailChange(true)
            chatViewModel.updateSelectedChat(stream)
        }
    }
}
