/*
 * Supplies reusable composable lambdas: one Row-scoped button body and several receiverless slots,
 * each showing either fixed text or a MenuIcon drawn from a drawable resource.
 */
package ru.ixvomex.workspace.beta.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import ru.ixvomex.workspace.beta.R

/**
 * The RowScope receiver lets this fill a button's content slot, while the values below take no
 * receiver and fit label, text or icon slots.
 */
internal val topicCancelButtonContent: @Composable (RowScope.() -> Unit) = {
    Text("\u041e\u0442\u043c\u0435\u043d\u0430")
}

internal val topicNameLabel: @Composable () -> Unit = {
    Text("\u041d\u0430\u0437\u0432\u0430\u043d\u0438\u0435 \u0442\u0435\u043c\u044b")
}

internal val markReadText: @Composable () -> Unit = {
    Text("\u041e\u0442\u043c\u0435\u0442\u0438\u0442\u044c \u043f\u0440\u043e\u0447\u0438\u0442\u0430\u043d\u043d\u044b\u043c")
}

internal val markReadIcon: @Composable () -> Unit = {
    MenuIcon(R.drawable.ic_done_all)
}

/**
 * Unlike the other two icons, this one has no matching text value in this file.
 */
internal val checkIcon: @Composable () -> Unit = {
    MenuIcon(R.drawable.ic_check)
}

internal val renameTopicText: @Composable () -> Unit = {
    Text("\u041f\u0435\u0440\u0435\u0438\u043c\u0435\u043d\u043e\u0432\u0430\u0442\u044c \u0442\u0435\u043c\u0443")
}

internal val renameTopicIcon: @Composable () -> Unit = {
    MenuIcon(R.drawable.ic_message_edit)
}
