/*
 * Holds fixed content for the topics screen: a back-arrow icon and three text labels, each kept as
 * a single lambda value so the same instance is reused rather than rebuilt.
 */
package ru.ixvomex.workspace.beta.modules.topics

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource

import ru.ixvomex.workspace.beta.R

// Composable lambdas of the topics screen that capture nothing and are shared between compositions.
internal object ComposableSingletonsTopicsScreen {
    val backIcon: @Composable () -> Unit = {
        Icon(
            painter = painterResource(R.drawable.arrow_back),
            contentDescription = "Back"
        )
    }
    /**
     * Each label takes a RowScope receiver, so it fits content slots that lay their children out
     * in a row.
     */
    val newTopicText: @Composable RowScope.() -> Unit = { Text(text = "Новый топик") }
    val closeText: @Composable RowScope.() -> Unit = { Text(text = "Закрыть") }
    val retryText: @Composable RowScope.() -> Unit = { Text(text = "Повторить") }
}
