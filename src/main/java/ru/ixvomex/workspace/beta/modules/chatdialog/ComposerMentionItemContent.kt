/*
 * Renders one row of the mention suggestion list inside a lazy list. It looks up the suggestion by
 * index, builds one accessibility description from its display name and username, and draws a
 * full-width text button that passes the suggestion to onSelect when tapped. The row shows a small
 * round presence dot, then the display name above the username, each kept to one line.
 */
package ru.ixvomex.workspace.beta.modules.chatdialog

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.ixvomex.workspace.beta.R
import ru.ixvomex.workspace.beta.ui.theme.WorkspaceColorsPalette

@Composable
fun LazyItemScope.ComposerMentionItemContent(
    items: List<ComposerMentionSuggestion>,
    index: Int,
    onSelect: (ComposerMentionSuggestion) -> Unit,
    colors: WorkspaceColorsPalette
) {
    // Index must lie within items; an out-of-range index throws instead of rendering an empty row.
    val suggestion = items[index]
    val description = stringResource(
        R.string.message_composer_mention_item_description,
        suggestion.displayName,
        suggestion.username
    )
    TextButton(
        onClick = { onSelect(suggestion) },
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .semantics(mergeDescendants = true) {
                // Because semantics merges descendants, a screen reader announces the row as this
                // one formatted string rather than reading both Text children separately.
                contentDescription = description
            }
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Presence dot: green while the user is active
            Box(
                modifier = Modifier
                    .size(10.dp)
                    .background(
                        color = if (suggestion.status == "active") colors.indicatorGreen else colors.textAdditional30,
                        shape = RoundedCornerShape(50)
                    )
            )
            // Weight 1f gives the text column all the width left after the dot and spacing, so
            // long names are ellipsized instead of overflowing the row.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = suggestion.displayName,
                    color = colors.textHeaders,
                    fontSize = 15.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
                // The at-sign is added here, so a username of alex is shown as @alex.
                Text(
                    text = "@" + suggestion.username,
                    color = colors.textAdditional50,
                    fontSize = 12.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }
        }
    }
}
