/*
 * Wraps the shared emoji picker with reaction-specific titles and descriptions, passing open and
 * onDismiss straight through. The chosen emoji becomes a WorkspaceReactionSelection holding its
 * primary shortcode and its aliases converted to a set, so duplicate aliases collapse.
 */
package ru.ixvomex.workspace.beta.modules.chatdialog

import androidx.compose.runtime.Composable

import ru.ixvomex.workspace.beta.R

@Composable
internal fun MessageReactionPicker(open: Boolean, onDismiss: () -> Unit, onReaction: (WorkspaceReactionSelection) -> Unit) {
    WorkspaceEmojiPicker(
        open = open,
        paneDescriptionRes = R.string.reaction_picker_pane_title,
        titleRes = R.string.reaction_picker_title,
        itemDescriptionRes = R.string.reaction_picker_item_description,
        onDismiss = onDismiss,
        onEmojiSelected = { onReaction(WorkspaceReactionSelection(it.primaryShortcode, it.aliases.toSet())) },
    )
}
