/*
 * Lets the message composer switch between Write and Preview modes and renders the draft as
 * markdown in Preview. buildComposerPreviewMarkdown picks what to preview: the typed text, or the
 * reply-session markdown when reply tabs exist. ComposerModeTabs keeps no mode state of its own.
 * It reports taps through onModeChange, so the caller owns the mode and passes it back in.
 * ComposerMarkdownPreview shows that markdown in a height-capped scrolling box, or a placeholder
 * when it is blank.
 */
package ru.ixvomex.workspace.beta.modules.chatdialog

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.text.isBlank
import ru.ixvomex.workspace.beta.R
import ru.ixvomex.workspace.beta.ui.EnhancedMarkdown
import ru.ixvomex.workspace.beta.ui.theme.LocalWorkspaceColorsPalette

fun buildComposerPreviewMarkdown(
    messageText: String,
    replySession: WorkspaceReplySession
): String = if (replySession.tabs.isEmpty()) {
    messageText
} else {
    // A non-empty tab list means the reply session replaces the typed text entirely. A null result
    // becomes an empty string, which the preview treats as blank and shows its placeholder.
    buildWorkspaceReplyMarkdown(replySession).orEmpty()
}

@Composable
internal fun ComposerModeTabs(mode: ComposerMode, onModeChange: (ComposerMode) -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .selectableGroup()
            .padding(horizontal = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // Selection is computed from mode on each recomposition, so a tab only looks selected
        // after the caller updates mode in response to onModeChange.
        ComposerModeTab(
            label = stringResource(R.string.message_composer_write),
            isSelected = mode == ComposerMode.WRITE,
            onClick = { onModeChange(ComposerMode.WRITE) }
        )
        ComposerModeTab(
            label = stringResource(R.string.message_composer_preview),
            isSelected = mode == ComposerMode.PREVIEW,
            onClick = { onModeChange(ComposerMode.PREVIEW) }
        )
    }
}

@Composable
private fun ComposerModeTab(label: String, isSelected: Boolean, onClick: () -> Unit) {
    val palette = LocalWorkspaceColorsPalette.current
    TextButton(
        onClick = onClick,
        modifier = Modifier
            .heightIn(min = 48.dp)
            .semantics(mergeDescendants = false) {
                selected = isSelected
                role = Role.Tab
            }
    ) {
        Text(
            text = label,
            color = if (isSelected) palette.primary else palette.textAdditional50
        )
    }
}

@Composable
internal fun ComposerMarkdownPreview(
    markdown: String,
    hasAttachments: Boolean,
    viewModel: ChatDialogViewModel,
    modifier: Modifier = Modifier
) {
    val palette = LocalWorkspaceColorsPalette.current
    // A draft with attachments but no text gets its own placeholder instead of the generic empty
    // message.
    val emptyText = stringResource(
        if (hasAttachments) {
            R.string.message_composer_preview_attachments_only
        } else {
            R.string.message_composer_preview_empty
        }
    )
    val regionDescription = stringResource(R.string.message_composer_preview_region)
    // Height is held between 46dp and 112dp, and longer previews scroll inside the box instead of
    // growing the composer. Padding comes after the scroll, so it applies to the scrolled content.
    Box(
        modifier = modifier
            .heightIn(min = 46.dp, max = 112.dp)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 8.dp, vertical = 7.dp)
            .semantics(mergeDescendants = false) {
                contentDescription = regionDescription
                // A polite live region announces preview changes without interrupting current
                // speech.
                liveRegion = LiveRegionMode.Polite
            },
        contentAlignment = Alignment.TopStart
    ) {
        // isBlank also catches whitespace-only drafts, so those show the placeholder too.
        if (markdown.isBlank()) {
            Text(
                text = emptyText,
                color = palette.textAdditional30,
                fontSize = 14.sp,
                lineHeight = 18.sp
            )
        } else {
            // Uses the placeholder's 14sp size and 18sp line height, so switching between
            // placeholder and content keeps the same text metrics.
            EnhancedMarkdown(
                markdown = markdown,
                textStyle = TextStyle(
                    color = palette.textHeaders,
                    fontSize = 14.sp,
                    lineHeight = 18.sp
                ),
                contentDescriptionSuffix = null,
                viewModel = viewModel
            )
        }
    }
}
