package ru.ixvomex.workspace.beta.modules.chatdialog

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared static button labels, titles and messages for the chat dialog screen.
internal object ComposableSingletonsChatDialogScreen {

    /**
     * Each label is its own val even where the text repeats, so editing one "Повторить" or
     * "Закрыть" entry changes only what uses that val. The RowScope receiver fits these to button
     * content slots.
     */
    internal val `lambda$_895408113`: @Composable RowScope.() -> Unit = {
        Text(text = "Повторить")
    }

    internal val `lambda$_1645440073`: @Composable RowScope.() -> Unit = {
        Text(text = "Повторить")
    }

    internal val `lambda$1784760947`: @Composable RowScope.() -> Unit = {
        Text(text = "Закрыть")
    }

    internal val `lambda$1770478089`: @Composable RowScope.() -> Unit = {
        Text(text = "Закрыть")
    }

    internal val `lambda$_309888193`: @Composable RowScope.() -> Unit = {
        Text(text = "Закрыть")
    }

    internal val `lambda$1007465192`: @Composable RowScope.() -> Unit = {
        Text(text = "Повторить")
    }

    internal val `lambda$_1468236135`: @Composable RowScope.() -> Unit = {
        Text(text = "Версия сервера")
    }

    internal val `lambda$2147435792`: @Composable RowScope.() -> Unit = {
        Text(text = "Оставить мою")
    }

    internal val `lambda$1406575358`: @Composable RowScope.() -> Unit = {
        Text(text = "Повторить")
    }

    internal val `lambda$1828253161`: @Composable RowScope.() -> Unit = {
        Text(text = "Повторить")
    }

    internal val `lambda$683844397`: @Composable RowScope.() -> Unit = {
        Text(text = "Удалить")
    }

    internal val `lambda$823650774`: @Composable RowScope.() -> Unit = {
        Text(text = "Повторить")
    }

    internal val `lambda$1261040110`: @Composable RowScope.() -> Unit = {
        Text(text = "Скрыть")
    }

    internal val `lambda$1400846487`: @Composable RowScope.() -> Unit = {
        Text(text = "Проверить")
    }

    internal val `lambda$_1066621770`: @Composable RowScope.() -> Unit = {
        Text(text = "Отправить снова")
    }

    internal val `lambda$_1651347511`: @Composable RowScope.() -> Unit = {
        Text(text = "Всё равно отправить")
    }

    internal val `lambda$1293209675`: @Composable RowScope.() -> Unit = {
        Text(text = "Отмена")
    }

    /**
     * These have no receiver, so they fit slots outside a row, such as a dialog title or text.
     */
    internal val `lambda$_1209709040`: @Composable () -> Unit = {
        Text(text = "Отправить ещё раз?")
    }

    /**
     * The server may already hold the message, so a resend can duplicate it. Keep this wording in
     * step with the resend confirmation.
     */
    internal val `lambda$262569553`: @Composable () -> Unit = {
        Text(text = "Сервер мог принять исходное сообщение без ответа. Повторная отправка может создать дубль.")
    }

    internal val `lambda$157521522`: @Composable RowScope.() -> Unit = {
        Text(text = "Скрыть")
    }

    internal val `lambda$_506470796`: @Composable RowScope.() -> Unit = {
        Text(text = "Отмена")
    }

    internal val `lambda$_629670151`: @Composable () -> Unit = {
        Text(text = "Скрыть локальную запись?")
    }

    /**
     * This text promises removal from the phone only, so the hide action must leave any server
     * copy in the chat.
     */
    internal val `lambda$1185817338`: @Composable () -> Unit = {
        Text(text = "Это уберёт запись только с телефона. Если сервер уже принял сообщение, оно останется в чате.")
    }
}
