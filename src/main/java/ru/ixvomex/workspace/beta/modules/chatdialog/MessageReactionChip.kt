/*
 * Draws one message reaction as a circular pill: the emoji, then either a number or a row of
 * avatars for the users who reacted. One null check on reactionUsers picks both the spoken
 * description and the visible trailing content, so screen readers hear names exactly when avatars
 * are shown. When selected, the border turns primary and the fill is primary at 16% alpha;
 * otherwise border and fill share messageReactionBackground, so no outline is visible.
 */
package ru.ixvomex.workspace.beta.modules.chatdialog

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.ixvomex.workspace.beta.R
import ru.ixvomex.workspace.beta.data.remote.dto.UserResponseData
import ru.ixvomex.workspace.beta.ui.Avatar
import ru.ixvomex.workspace.beta.ui.theme.localWorkspaceColorsPalette

@Composable
internal fun MessageReactionChip(
    displayEmoji: String, count: Int, reactionUsers: List<UserResponseData>?,
    selected: Boolean, enabled: Boolean, avatarBaseUrl: String,
    avatarOwnerAccountId: String?, onClick: () -> Unit,
) {
    val palette = localWorkspaceColorsPalette.current
    // A non-null list wins even if empty: count is then ignored, names are joined with
    // joinToString's default ", " separator, and an empty list gives an empty names part with no
    // avatars.
    val description = reactionUsers?.let {
        stringResource(
            R.string.message_reaction_users_description, displayEmoji,
            it.joinToString { u -> u.displayableName() },
        )
    } ?: stringResource(R.string.message_reaction_count_description, displayEmoji, count)
    Row(
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp),
        modifier = Modifier.border(
            1.dp, if (selected) palette.primary else palette.messageReactionBackground, CircleShape,
        ).background(
            if (selected) palette.primary.copy(alpha = .16f) else palette.messageReactionBackground,
            CircleShape,
        ).clickable(enabled = enabled, role = Role.Button) { onClick() }
            .height(28.dp)
            .semantics(mergeDescendants = true) {
                this.selected = selected
                contentDescription = description
            }
            .padding(horizontal = 4.dp),
    ) {
        Text(
            displayEmoji, color = palette.messageReactionForeground,
            fontSize = 14.sp, lineHeight = 16.sp,
        )
        // The count is printed as given, so zero or a negative value appears literally.
        if (reactionUsers == null) {
            Text(
                count.toString(), color = palette.messageReactionForeground,
                fontSize = 11.sp, lineHeight = 14.sp,
            )
        } else {
            Row(
                horizontalArrangement = Arrangement.spacedBy(2.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Every user gets an 18dp avatar with no cap, so a long list makes the chip grow
                // wider.
                reactionUsers.forEach { user ->
                    Avatar(
                        user.avatar, avatarBaseUrl, null, user.displayableName(), 18, false,
                        avatarOwnerAccountId,
                    )
                }
            }
        }
    }
}
