/*
 * Renders one profile field of a lazy list, chosen by index, as a profile row with top padding.
 * The field list, the context and the shared copy-feedback state are fixed at construction and
 * reused for every row. A row gets a click action only when its field is copyable. That action
 * passes the field's title as the label, its value, the context and the shared feedback state to
 * copyProfileValue.
 */
package ru.ixvomex.workspace.beta.modules.chatuserinfo

import android.content.Context
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class ProfileFieldItem(
    private val items: List<ProfileField>,
    private val context: Context,
    private val copyFeedback: MutableState<ProfileCopyFeedback?>
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be within items, or the list access throws.
        val field = items[index]
        // For a field whose copyable flag is false, takeIf yields null, so onClick is null and the
        // row gets no click action.
        ProfileRow(
            field = field,
            onClick = field.takeIf { it.copyable }?.let {
                {
                    // Label and value come from the field captured when this row was composed, not
                    // from a later lookup by index.
                    copyProfileValue(
                        context = context,
                        copyFeedback = copyFeedback,
                        label = field.title,
                        value = field.value
                    )
                }
            },
            modifier = Modifier.padding(top = 12.dp)
        )
    }
}
