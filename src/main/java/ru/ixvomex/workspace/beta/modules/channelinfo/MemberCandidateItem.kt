/*
 * Draws one selectable user row: a checkbox, a size-32 avatar and the name cut to one line, with
 * tapping and the checkbox both disabled while busy. The selection is the shared MutableState
 * list: every row reads it to tick its checkbox, and a tap replaces it with a new list, which
 * Compose observes.
 */
package ru.ixvomex.workspace.beta.modules.channelinfo

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import ru.ixvomex.workspace.beta.data.remote.dto.UserResponseData
import ru.ixvomex.workspace.beta.ui.Avatar
import ru.ixvomex.workspace.beta.ui.theme.WorkspaceColorsPalette

/**
 * Row content for one candidate in the add-members picker list, addressed by index into items;
 * tapping toggles that user's uuid in selectedUserUuids.
 */
internal class MemberCandidateItem(
    private val items: List<UserResponseData>,
    private val busy: Boolean,
    private val selectedUserUuids: MutableState<List<String>>,
    private val baseUrl: String?,
    private val colors: WorkspaceColorsPalette,
) {

    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        val user = items[index]

        // Toggles the user's presence in the selection
        val onClick = remember(selectedUserUuids, user) {
            {
                // Remembered per state and user, the lambda reads the current selection at tap
                // time, not the one from composition.
                val selected = selectedUserUuids.value.contains(user.uuid)
                // A new list is assigned rather than changed in place; with [a], tapping b gives
                // [a, b] and tapping b again gives [a].
                selectedUserUuids.value = if (selected) selectedUserUuids.value - user.uuid else selectedUserUuids.value + user.uuid
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth()
                .clickable(
                    enabled = !busy,
                    onClick = onClick
                )
                .padding(vertical = 6.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // onCheckedChange is null, so the checkbox handles no taps itself and the row's
            // clickable toggles it.
            Checkbox(checked = selectedUserUuids.value.contains(user.uuid), onCheckedChange = null, enabled = !busy)
            // A null baseUrl is passed as an empty string.
            Avatar(user.avatar, baseUrl.orEmpty(), null, user.displayableName(), 32, false)
            Text(
                text = user.displayableName(),
                modifier = Modifier.weight(1f).padding(start = 10.dp),
                color = colors.textHeaders,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
    }

}
