/*
 * Draws the user at an index as a ForwardChoiceRow in a lazy list, using displayableName() as the
 * title. The row is selected when its uuid matches state.selectedUserUuid, and it is enabled only
 * when targetEditingEnabled is true.
 */
package ru.ixvomex.workspace.beta.modules.chatdialog

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import ru.ixvomex.workspace.beta.data.remote.dto.UserResponseData

internal class UserItemContent(
    private val items: List<UserResponseData>,
    private val state: ForwardDialogState,
    private val targetEditingEnabled: Boolean,
    private val viewModel: ChatDialogViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be within items, or this lookup throws before any row is drawn.
        val user = items[index]
        // Clicking the row passes this user's uuid to selectForwardUser.
        ForwardChoiceRow(
            title = user.displayableName(),
            // Falls back to the username when no e-mail is set
            subtitle = user.email ?: user.username,
            selected = state.selectedUserUuid == user.uuid,
            enabled = targetEditingEnabled,
            onClick = { viewModel.selectForwardUser(user.uuid) },
        )
    }
}
