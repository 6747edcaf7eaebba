package ru.ixvomex.workspace.beta.modules.feed

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Keeping these lambdas in an object gives every call site one shared, stable instance.
 */
internal object ComposableSingletonsFeedScreen {

    val `lambda$-1243254588`: @Composable RowScope.() -> Unit = @Composable {
        Text("Загрузить предыдущие")
    }

    val `lambda$-2005135899`: @Composable RowScope.() -> Unit = @Composable {
        Text("Повторить")
    }
}
