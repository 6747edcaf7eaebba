/*
 * Holds prebuilt composable lambdas for the forward-message dialog: one lazy-list item with a
 * spinner and caption, and several RowScope lambdas that each render one Text label. Being vals on
 * an object, each lambda is created once and reused, so slots typed RowScope.() -> Unit receive
 * the same instance on every recomposition.
 */
package ru.ixvomex.workspace.beta.modules.chatdialog

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal object ComposableSingletonsForwardMessageDialog {

    /**
     * As a LazyItemScope extension, it can be passed directly as item content inside a lazy list.
     */
    internal val topicsLoadingItem: @Composable LazyItemScope.() -> Unit = {
        Row(
            modifier = Modifier.padding(8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The spinner is indeterminate, with a thin 2 dp stroke; the caption's 8 dp start
            // padding, not the row arrangement, makes the gap between them.
            CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
            Text(
                text = "Загружаю топики…",
                fontSize = 12.sp,
                modifier = Modifier.padding(start = 8.dp)
            )
        }
    }

    internal val doneLabel: @Composable RowScope.() -> Unit = {
        Text("Готово")
    }

    internal val forwardLabel: @Composable RowScope.() -> Unit = {
        Text("Переслать")
    }

    internal val cancelLabel: @Composable RowScope.() -> Unit = {
        Text("Отмена")
    }

    internal val retryTopicsLabel: @Composable RowScope.() -> Unit = {
        Text("Повторить загрузку топиков")
    }

    internal val verifyDeliveryLabel: @Composable RowScope.() -> Unit = {
        Text("Проверить ещё раз")
    }

    internal val resendLabel: @Composable RowScope.() -> Unit = {
        Text("Отправить ещё раз")
    }

    internal val confirmResendLabel: @Composable RowScope.() -> Unit = {
        Text("Да, отправить")
    }

    /**
     * Shows the same text as cancelLabel but is a separate lambda, so either label can change
     * without affecting the other.
     */
    internal val cancelResendLabel: @Composable RowScope.() -> Unit = {
        Text("Отмена")
    }
}
