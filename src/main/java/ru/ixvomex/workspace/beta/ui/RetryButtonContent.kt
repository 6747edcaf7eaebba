/*
 * Holds a shared Row-scoped button body that shows one fixed text label, built once as a top-level
 * value.
 */
package ru.ixvomex.workspace.beta.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val retryButtonContent: @Composable (RowScope.() -> Unit) = {
    Text("\u041f\u043e\u0432\u0442\u043e\u0440\u0438\u0442\u044c")
}
