/*
 * Lets the user pick part of a message to quote in a reply. The message markdown is rendered with
 * mention and emoji shortcode metadata, flattened to plain text and shown in a read-only field
 * whose selection is held in saveable state. On each recomposition, selectedReplyFragment turns
 * the current selection into the quoted text. The confirm button is enabled only when that yields
 * text, and it passes the fragment to onConfirm. Cancel and outside dismissal both call onDismiss.
 */
package ru.ixvomex.workspace.beta.modules.chatdialog

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.ixvomex.workspace.beta.R
import ru.ixvomex.workspace.beta.ui.LocalWorkspaceMentionCatalog
import ru.ixvomex.workspace.beta.ui.WorkspaceEmojiShortcodeCatalog
import ru.ixvomex.workspace.beta.ui.WorkspaceMentionCatalog
import ru.ixvomex.workspace.beta.ui.renderWorkspaceMarkdownInlineMetadata
import ru.ixvomex.workspace.beta.ui.theme.LocalWorkspaceColorsPalette

/**
 * Longer selections are cut to their first 40,000 characters instead of being rejected.
 */
private const val MAX_SELECTED_REPLY_FRAGMENT_CHARS = 40_000

@Composable
internal fun WorkspaceReplyFragmentDialog(
    sourceMarkdown: String,
    adding: Boolean,
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit
) {
    val palette = LocalWorkspaceColorsPalette.current
    // With no catalog provided, rendering falls back to the empty catalog instead of failing.
    val mentionCatalog = LocalWorkspaceMentionCatalog.current ?: WorkspaceMentionCatalog.Empty
    val context = LocalContext.current.applicationContext
    // Keyed on the application context, so the resolver is built once rather than on every
    // recomposition.
    val shortcodeResolve =
        remember(context) {
            WorkspaceEmojiShortcodeCatalog.resolver(context)
        }
    // Selection offsets index into this string, so it must be the exact text shown in the field.
    // It is recomputed only when the source, catalog or resolver change.
    val plainText =
        remember(sourceMarkdown, mentionCatalog, shortcodeResolve) {
            workspaceMarkdownPlainText(
                renderWorkspaceMarkdownInlineMetadata(
                    sourceMarkdown = sourceMarkdown,
                    mentionCatalog = mentionCatalog,
                    shortcodeResolve = shortcodeResolve
                )
            )
        }
    val selectionAreaLabel = stringResource(R.string.workspace_reply_fragment_selection_area)
    // Keying on plainText drops any saved selection when the text changes, so stale offsets never
    // point into different text. The Saver keeps the selection across configuration changes. It
    // starts collapsed at offset 0, so confirm starts disabled.
    val selectionState =
        rememberSaveable(plainText, stateSaver = TextFieldValue.Saver) {
            mutableStateOf(TextFieldValue(plainText, TextRange.Zero))
        }
    // Derived fresh from the current selection on every recomposition, so the button state and the
    // confirmed text always match what is highlighted.
    val selected = selectedReplyFragment(selectionState.value)
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                enabled = selected != null,
                onClick = {
                    selected?.let(onConfirm)
                }
            ) {
                // The adding flag only switches the confirm label; the confirm action is the same
                // either way.
                Text(
                    text =
                        stringResource(
                            if (adding) {
                                R.string.workspace_reply_add_fragment_confirm
                            } else {
                                R.string.workspace_reply_fragment_confirm
                            }
                        )
                )
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(stringResource(R.string.workspace_reply_cancel))
            }
        },
        title = {
            Text(stringResource(R.string.workspace_reply_fragment_dialog_title))
        },
        text = {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = stringResource(R.string.workspace_reply_fragment_hint),
                    color = palette.textAdditional50,
                    fontSize = 13.sp,
                    lineHeight = 18.sp,
                    modifier = Modifier.padding(bottom = 12.dp)
                )
                BasicTextField(
                    value = selectionState.value,
                    onValueChange = { updated ->
                        // Only the selection may change; the text stays fixed.
                        selectionState.value = updated.copy(text = plainText)
                    },
                    readOnly = true,
                    textStyle =
                        TextStyle(
                            color = palette.textHeaders,
                            fontSize = 14.sp,
                            lineHeight = 20.sp
                        ),
                    cursorBrush = SolidColor(palette.primary),
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .heightIn(min = 120.dp, max = 320.dp)
                            .background(
                                color = palette.background,
                                shape = RoundedCornerShape(12.dp)
                            )
                            .padding(12.dp)
                            .semantics {
                                // The label is resolved outside this lambda because stringResource
                                // is composable and cannot be called inside the semantics block.
                                contentDescription = selectionAreaLabel
                            }
                )
            }
        }
    )
}

/**
 * Returns the selected text, or null for an empty or blank selection. Using min and max handles
 * selections dragged backwards, and both ends are clamped to the text. Example: for "hello world"
 * with TextRange(8, 3), start is 3 and end is 8, giving "lo wo". A collapsed selection such as
 * TextRange(4, 4) returns null.
 */
fun selectedReplyFragment(value: TextFieldValue): String? {
    val start = value.selection.min.coerceIn(0, value.text.length)
    // Coercing from start keeps end at or after start, so substring cannot get a reversed range.
    val end = value.selection.max.coerceIn(start, value.text.length)
    if (start == end) {
        return null
    }
    // The length cap is applied before the blank check, so only the truncated text decides whether
    // null is returned.
    return value.text
        .substring(start, end)
        .take(MAX_SELECTED_REPLY_FRAGMENT_CHARS)
        .takeIf { it.isNotBlank() }
}
