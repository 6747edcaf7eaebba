/*
 * Binds the top-level openDraft function to one draft and all the state it needs, as a callback
 * with no arguments. This includes openingKeyState, which DraftItemContent reads to show the row
 * as loading. Unlike the other draft actions, it does not clear the action error itself. It passes
 * the error state on to openDraft instead.
 */
package ru.ixvomex.workspace.beta.modules.drafts

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavHostController

import kotlinx.coroutines.CoroutineScope

import ru.ixvomex.workspace.beta.modules.chatchannels.ChatViewModel

internal class OpenDraftAction(
    private val draft: DraftListItem,
    private val scope: CoroutineScope,
    private val openingKeyState: MutableState<String?>,
    private val uiState: State<DraftsUiState>,
    private val actionErrorState: MutableState<String?>,
    private val chatViewModel: ChatViewModel,
    private val draftsViewModel: DraftsViewModel,
    private val navController: NavHostController
) : () -> Unit {
    override fun invoke() {
        openDraft(
            scope,
            openingKeyState,
            uiState,
            actionErrorState,
            chatViewModel,
            draftsViewModel,
            navController,
            draft
        )
    }
}
