/*
 * Holds the close and retry label content, each a Text with a fixed string, as lambdas created
 * once and shared by every use.
 */
package ru.ixvomex.workspace.beta.modules.users

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object UsersScreenComposableSingletons {
    val closeLabel: @Composable RowScope.() -> Unit = { Text("Закрыть") }
    val retryLabel: @Composable RowScope.() -> Unit = { Text("Повторить") }
}
