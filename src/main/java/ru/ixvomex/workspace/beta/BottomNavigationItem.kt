/*
 * Draws one bottom navigation tab: a palette-tinted icon centered in a 54 dp rounded box that
 * highlights when selected, with tap handling and accessibility merged into a single labelled tab
 * node by the shared modifier.
 */
package ru.ixvomex.workspace.beta

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.unit.dp
import ru.ixvomex.workspace.beta.ui.theme.LocalWorkspaceColorsPalette

/**
 * size is the icon edge in dp, so 24 gives a 24 dp icon centered inside the 54 dp box; iconRes
 * must name a resource painterResource can load.
 */
@Composable
internal fun WorkspaceBottomNavigationIcon(
    selected: Boolean,
    label: String,
    onClick: () -> Unit,
    iconRes: Int,
    size: Int
) {
    val palette = LocalWorkspaceColorsPalette.current
    Box(
        modifier = Modifier
            .bottomNavigationItem(
                selected = selected,
                label = label,
                onClick = onClick,
                activeBackground = palette.bottomNavigationSelectedBackground
            ),
        contentAlignment = Alignment.Center
    ) {
        // No description here, because clearAndSetSemantics on the parent discards child semantics
        // and only the label is announced.
        Icon(
            painter = painterResource(iconRes),
            contentDescription = null,
            modifier = Modifier.size(size.dp),
            tint = if (selected) palette.iconActive else palette.iconBase
        )
    }
}

// Fixed-size, rounded, selectable tab item whose semantics are replaced by a single labelled tab node.
internal fun Modifier.bottomNavigationItem(
    selected: Boolean,
    label: String,
    onClick: () -> Unit,
    activeBackground: Color
): Modifier = this
    .size(54.dp)
    .clip(RoundedCornerShape(12.dp))
    .background(if (selected) activeBackground else Color.Transparent)
    .selectable(
        selected = selected,
        onClick = onClick,
        role = Role.Tab
    )
    .clearAndSetSemantics {
        // Clearing also removes the semantics that selectable added, so the selected state, role
        // and click action are set again here.
        contentDescription = label
        this.selected = selected
        role = Role.Tab
        // The action label is a fixed prefix followed by the tab label; returning true reports the
        // action as handled after onClick runs.
        onClick(label = "\u041e\u0442\u043a\u0440\u044b\u0442\u044c $label") {
            onClick()
            true
        }
    }
