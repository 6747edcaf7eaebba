/*
 * Turns each open-source-message event from the view model into navigation to a chat dialog
 * focused on that event's message, always with userId null. The function suspends for as long as
 * collection runs, so callers launch it in a coroutine and cancel that coroutine to stop.
 */
package ru.ixvomex.workspace.beta.modules.chatdialog

import androidx.navigation.NavHostController
import ru.ixvomex.workspace.beta.ChatFlow

internal suspend fun collectOpenSourceMessageEvents(
    viewModel: ChatDialogViewModel,
    navController: NavHostController,
) {
    viewModel.openSourceMessageEvents.collect { event ->
        navController.navigate(
            ChatFlow.ChatDialog(
                title = event.title,
                chatId = event.streamUuid,
                topicName = event.topicName,
                topicUuid = event.topicUuid,
                isDirectMessages = event.isDirectMessages,
                userId = null,
                focusMessageUuid = event.messageUuid,
            )
        )
    }
}
