/*
 * Holds composable lambdas that each draw one fixed Russian string with Material3 Text. Most have
 * a RowScope receiver, so they fit button content slots typed RowScope.() -> Unit. The title and
 * text entries take no receiver and fit slots typed () -> Unit. Each entry is a val in an object,
 * so its lambda is built once and the same instance is passed on every recomposition.
 */
package ru.ixvomex.workspace.beta.modules.chatdialog

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared static button labels, titles and messages for the chat dialog screen.
internal object ComposableSingletonsChatDialogScreen {

    internal val retryLoadLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Повторить")
    }

    /**
     * Several vals show the same text. Each is its own instance, so editing one label's string
     * leaves the others as they are.
     */
    internal val retryReadMessagesLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Повторить")
    }

    internal val closeReadErrorLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Закрыть")
    }

    internal val closeActionErrorLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Закрыть")
    }

    internal val closeActionNoticeLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Закрыть")
    }

    internal val retryDraftSyncLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Повторить")
    }

    internal val acceptServerDraftLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Версия сервера")
    }

    internal val keepLocalDraftLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Оставить мою")
    }

    /**
     * The backticked vals draw the same text as retryLoadLabel, but they are distinct objects.
     * Keep their names as they are, since callers refer to them by these exact identifiers.
     */
    internal val `lambda$1406575358`: @Composable RowScope.() -> Unit = {
        Text(text = "Повторить")
    }

    internal val `lambda$1828253161`: @Composable RowScope.() -> Unit = {
        Text(text = "Повторить")
    }

    internal val deleteConflictedDraftLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Удалить")
    }

    internal val `lambda$823650774`: @Composable RowScope.() -> Unit = {
        Text(text = "Повторить")
    }

    internal val hideOutboxEntryLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Скрыть")
    }

    internal val verifyOutboxEntryLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Проверить")
    }

    internal val resendOutboxEntryLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Отправить снова")
    }

    internal val confirmResendLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Всё равно отправить")
    }

    internal val cancelResendLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Отмена")
    }

    /**
     * Without a RowScope receiver this cannot be passed where row-scoped button content is
     * expected, and the RowScope labels cannot be passed here.
     */
    internal val confirmResendTitle: @Composable () -> Unit = {
        Text(text = "Отправить ещё раз?")
    }

    /**
     * Text soft-wraps by default, so this long sentence breaks across lines within the width the
     * caller gives it.
     */
    internal val confirmResendText: @Composable () -> Unit = {
        Text(text = "Сервер мог принять исходное сообщение без ответа. Повторная отправка может создать дубль.")
    }

    internal val confirmHideLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Скрыть")
    }

    internal val cancelHideLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Отмена")
    }

    internal val confirmHideTitle: @Composable () -> Unit = {
        Text(text = "Скрыть локальную запись?")
    }

    internal val confirmHideText: @Composable () -> Unit = {
        Text(text = "Это уберёт запись только с телефона. Если сервер уже принял сообщение, оно останется в чате.")
    }
}
