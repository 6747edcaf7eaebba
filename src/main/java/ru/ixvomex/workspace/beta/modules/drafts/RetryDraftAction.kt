/*
 * A callback with no arguments that clears any shown action error and then asks the drafts view
 * model to retry sending this draft.
 */
package ru.ixvomex.workspace.beta.modules.drafts

import androidx.compose.runtime.MutableState

internal class RetryDraftAction(
    private val draftsViewModel: DraftsViewModel,
    private val draft: DraftListItem,
    private val actionErrorState: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        setActionError(actionErrorState, null)
        draftsViewModel.retryDraft(draft)
    }
}
