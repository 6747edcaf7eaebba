/*
 * Holds a shared button body that shows one fixed text label, built once as a top-level value.
 */
package ru.ixvomex.workspace.beta.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val cancelButtonContent: @Composable (RowScope.() -> Unit) = {
    Text("\u041e\u0442\u043c\u0435\u043d\u0438\u0442\u044c")
}
