/*
 * Holds fixed composable slot contents for the chat user info screen as vals on nested objects, so
 * each lambda is created once and the same instance is reused wherever it is passed. Lazy-list
 * items show a loading or empty state with 24 dp top padding, and button labels render one Text.
 */
@file:Suppress("ClassName", "TooManyFunctions")

package ru.ixvomex.workspace.beta.modules.chatuserinfo

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Shared composable lambdas for list items and dialog buttons of the chat user info screen.
internal object ChatUserInfoComposables {
    object ChatUserInfoScreenLambdas {
        /**
         * The LazyItemScope receiver fits item content of a lazy list; this one is shown while
         * common channels load.
         */
        val commonChannelsLoadingItem: @Composable LazyItemScope.() -> Unit = {
            ProfileLoadingState(
                text = "Загружаем общие каналы…",
                modifier = Modifier.padding(
                    top = 24.dp,
                ),
            )
        }

        /**
         * The RowScope receiver matches a Button content slot, so this lambda can be passed
         * directly as button content.
         */
        val retryButtonLabel: @Composable RowScope.() -> Unit = {
            Text(
                text = "Повторить",
            )
        }

        val noCommonChannelsItem: @Composable LazyItemScope.() -> Unit = {
            ProfileEmptyState(
                text = "Общих каналов нет",
                modifier = Modifier.padding(
                    top = 24.dp,
                ),
            )
        }

        val closeButtonLabel: @Composable RowScope.() -> Unit = {
            Text(
                text = "Закрыть",
            )
        }

        val profileLoadingItem: @Composable LazyItemScope.() -> Unit = {
            ProfileLoadingState(
                text = "Загружаем профиль…",
                modifier = Modifier.padding(
                    top = 24.dp,
                ),
            )
        }
    }
}
