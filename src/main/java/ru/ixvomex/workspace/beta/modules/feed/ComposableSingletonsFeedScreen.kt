/*
 * Holds two composable text lambdas as values in one object, so every caller reuses the same
 * lambda instance instead of creating a new one.
 */
package ru.ixvomex.workspace.beta.modules.feed

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsFeedScreen {

    val loadOlderLabel: @Composable RowScope.() -> Unit = @Composable {
        Text("Загрузить предыдущие")
    }

    /**
     * The label text is a fixed Russian literal, not looked up from string resources.
     */
    val retryLabel: @Composable RowScope.() -> Unit = @Composable {
        Text("Повторить")
    }
}
