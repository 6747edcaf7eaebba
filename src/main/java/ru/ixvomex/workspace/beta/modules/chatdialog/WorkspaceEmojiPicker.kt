package ru.ixvomex.workspace.beta.modules.chatdialog

import androidx.annotation.StringRes
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.paneTitle
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.ixvomex.workspace.beta.R
import ru.ixvomex.workspace.beta.ui.WorkspaceEmoji
import ru.ixvomex.workspace.beta.ui.WorkspaceEmojiShortcodeCatalog

/** A reaction as the server names it, with the other names of the same emoji. */
data class WorkspaceReactionSelection(
    val emojiName: String,
    val equivalentEmojiNames: Set<String>,
)

/** A dialog with every emoji of the catalog; a tap picks one and closes it. */
@Composable
internal fun WorkspaceEmojiPicker(
    open: Boolean,
    @StringRes paneDescriptionRes: Int,
    @StringRes titleRes: Int,
    @StringRes itemDescriptionRes: Int,
    onDismiss: () -> Unit,
    onEmojiSelected: (WorkspaceEmoji) -> Unit,
) {
    if (!open) return
    val context = LocalContext.current.applicationContext
    val entries = remember(context) { WorkspaceEmojiShortcodeCatalog.entries(context) }
    val paneDescription = stringResource(paneDescriptionRes)
    AlertDialog(
        onDismissRequest = onDismiss,
        modifier = Modifier.semantics { paneTitle = paneDescription },
        title = { Text(stringResource(titleRes)) },
        text = {
            LazyVerticalGrid(columns = GridCells.Adaptive(44.dp)) {
                items(entries, key = { it.primaryShortcode }) { entry ->
                    val description = stringResource(itemDescriptionRes, entry.primaryShortcode)
                    Text(
                        text = entry.emoji,
                        fontSize = 24.sp,
                        modifier = Modifier
                            .clickable { onEmojiSelected(entry) }
                            .padding(6.dp)
                            .semantics { contentDescription = description },
                    )
                }
            }
        },
        confirmButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.reaction_picker_close)) }
        },
    )
}
