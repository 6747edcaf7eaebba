/*
 * Renders one external chat card of a lazy list for a given external account, picking the chat by
 * index from items. The card receives remembered actions for selecting, deselecting and moving the
 * chat and for opening a platform error. The view model goes to the select and move actions, while
 * the deselect and error actions get the caller's MutableState holders. The card also gets the
 * active account, read from a State on each call.
 */
package ru.ixvomex.workspace.beta.modules.externalintegrations

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import ru.ixvomex.workspace.beta.data.WorkspaceAccount
import ru.ixvomex.workspace.beta.data.remote.dto.ExternalAccountResponse
import ru.ixvomex.workspace.beta.data.remote.dto.ExternalAccountSelectionMode
import ru.ixvomex.workspace.beta.data.remote.dto.ExternalChatResponse

/**
 * account, busy and items stay fixed for this object. Only the three state holders can carry
 * changing values into the card.
 */
internal class ChatItemContent(
    private val items: List<ExternalChatResponse>,
    private val account: ExternalAccountResponse,
    private val busy: Boolean,
    private val viewModel: ExternalIntegrationsViewModel,
    private val deselectChatUuid: MutableState<String?>,
    private val platformError: MutableState<String?>,
    private val activeAccountState: State<WorkspaceAccount?>,
) {
    /**
     * Reading activeAccountState.value here subscribes this composable to that State, so a change
     * of active account recomposes the card.
     */
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // index must lie within items, or this lookup throws IndexOutOfBoundsException.
        val chat = items[index]
        // Each callback is remembered against its keys, so recomposition reuses the same action
        // object until the chat or state holder changes. Select-all follows the account's selection
        // mode.
        ExternalChatCard(
            account = account,
            chat = chat,
            activeAccount = activeAccountState.value,
            busy = busy,
            isSelectAll = account.settings.selectionMode == ExternalAccountSelectionMode.ALL,
            onSelectChat = remember(viewModel, chat) { SelectChatAction(viewModel, chat) },
            onDeselectChat = remember(deselectChatUuid, chat) { DeselectChatAction(chat, deselectChatUuid) },
            onMoveChatHere = remember(viewModel, chat) { MoveChatHereAction(viewModel, chat) },
            onOpenPlatformError = remember(platformError) { ChatOpenErrorAction(platformError) },
        )
    }
}
