/*
 * Collects direct-chat destinations from a flow and, for each value emitted, navigates to a chat
 * dialog screen built from that destination.
 */
package ru.ixvomex.workspace.beta.modules.chatuserinfo

import androidx.navigation.NavHostController
import kotlinx.coroutines.flow.FlowCollector
import ru.ixvomex.workspace.beta.ChatFlow

internal class NavigateToDirectChat(
    private val navController: NavHostController
) : FlowCollector<DirectChatDestination> {
    override suspend fun emit(value: DirectChatDestination) {
        // The stream uuid is passed as the chat id and the destination's topic uuid is kept. The
        // direct-messages flag is always true, and the topic name and user id are always null.
        navController.navigate(
            ChatFlow.ChatDialog(
                title = value.title,
                chatId = value.streamUuid,
                topicName = null,
                topicUuid = value.topicUuid,
                isDirectMessages = true,
                userId = null
            )
        )
    }
}
