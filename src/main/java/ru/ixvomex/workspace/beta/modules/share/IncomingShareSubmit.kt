/*
 * Commits an incoming share into a draft for the chosen destination and reports the outcome
 * through Compose state. The owner key from the repository's active credential snapshot must be
 * present before commitIncomingShareToDraft runs. Its result either calls onCommitted with the
 * destination or puts the rejection message into error. submitting is set back to false on both
 * return paths.
 */
package ru.ixvomex.workspace.beta.modules.share

import android.content.Context

import androidx.compose.runtime.MutableState

import ru.ixvomex.workspace.beta.data.ConversationStateStore
import ru.ixvomex.workspace.beta.modules.chatchannels.ChatViewModel

internal suspend fun submitIncomingShare(
    request: IncomingShareRequest,
    viewModel: ChatViewModel,
    context: Context,
    destination: IncomingShareDraftTarget,
    conversationStateStore: ConversationStateStore,
    onCommitted: (IncomingShareDraftTarget) -> Unit,
    error: MutableState<String?>,
    submitting: MutableState<Boolean>,
) {
    error.value = request.validationError
    val ownerKey = viewModel.userViewModel.repo.activeCredentialSnapshot().ownerKey
    // A null or blank key stops here, so no commit is attempted.
    if (ownerKey.isNullOrBlank()) {
        error.value = "Активный аккаунт недоступен"
        submitting.value = false
        return
    }
    when (
        val commitResult = commitIncomingShareToDraft(
            context = context,
            request = request,
            ownerKey = ownerKey,
            destination = destination,
            repo = viewModel.userViewModel.repo,
            conversationStateStore = conversationStateStore,
        )
    ) {
        is IncomingShareCommitResult.Accepted -> onCommitted(destination)
        is IncomingShareCommitResult.Rejected -> error.value = commitResult.message
    }
    submitting.value = false
}
