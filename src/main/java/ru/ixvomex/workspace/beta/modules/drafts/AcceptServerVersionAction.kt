/*
 * A callback with no arguments for one draft. It clears any shown action error, then asks the
 * drafts view model to accept the server version of that draft.
 */
package ru.ixvomex.workspace.beta.modules.drafts

import androidx.compose.runtime.MutableState

internal class AcceptServerVersionAction(
    private val draftsViewModel: DraftsViewModel,
    private val draft: DraftListItem,
    private val actionErrorState: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        // The error is cleared before the request, so a failure that the view model reports
        // through this state later is not wiped out afterwards.
        setActionError(actionErrorState, null)
        draftsViewModel.acceptServerVersion(draft)
    }
}
