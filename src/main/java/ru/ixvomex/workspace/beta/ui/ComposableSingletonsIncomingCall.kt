/*
 * Defines two shared button bodies, each showing one fixed text label; as top-level values, each
 * lambda is built once and reused wherever a button takes it.
 */
package ru.ixvomex.workspace.beta.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val declineButtonContent: @Composable (RowScope.() -> Unit) = {
    Text("\u041e\u0442\u043a\u043b\u043e\u043d\u0438\u0442\u044c")
}

internal val acceptButtonContent: @Composable (RowScope.() -> Unit) = {
    Text("\u041f\u0440\u0438\u043d\u044f\u0442\u044c")
}
