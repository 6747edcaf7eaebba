package ru.ixvomex.workspace.beta

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import ru.ixvomex.workspace.beta.data.ConversationStateStore
import ru.ixvomex.workspace.beta.data.EventsRepository
import ru.ixvomex.workspace.beta.data.remote.WorkspaceAPIClient
import ru.ixvomex.workspace.beta.modules.chatdialog.ChatDialogViewModel

/**
 * Builds the conversation of a ChatFlow.ChatDialog route. The direct chat's user, the provider's
 * message id are route fields that this version does not use yet; the message to forward opens the
 * forward dialog.
 */
class ChatDialogViewModelFactory(
    private val api: WorkspaceAPIClient,
    private val userViewModel: UserViewModel,
    private val chatName: String,
    private val chatId: String,
    private val topicName: String?,
    private val topicUuid: String?,
    private val isDm: Boolean,
    private val eventsRepository: EventsRepository,
    private val userId: String?,
    private val focusProviderMessageId: Int?,
    private val focusMessageUuid: String?,
    private val beginForwardMessageUuid: String?,
    private val draftStorageSlot: String?,
    private val conversationStateStore: ConversationStateStore,
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        if (!modelClass.isAssignableFrom(ChatDialogViewModel::class.java)) {
            throw IllegalArgumentException("Unknown ViewModel class")
        }
        return ChatDialogViewModel(
            api, userViewModel, chatName, chatId, topicName, topicUuid, isDm, eventsRepository,
            focusMessageUuid, draftStorageSlot, conversationStateStore, beginForwardMessageUuid,
        ) as T
    }
}
