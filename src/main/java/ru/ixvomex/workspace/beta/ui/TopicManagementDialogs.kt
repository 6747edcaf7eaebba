/*
 * Compose dialogs for managing a messenger topic, plus two small helpers that show a drawable icon
 * by resource id. TopicNameDialog keeps the edited name in saveable state seeded from initialValue
 * and hands the trimmed text to onConfirm. TopicActionsDialog only lists choices and forwards each
 * click to a lambda of its caller, leaving the work and the dismissal to that caller. Both dialogs
 * disable their inputs while isBusy is true, so a caller can set it during a request to block
 * repeated taps.
 */
package ru.ixvomex.workspace.beta.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import ru.ixvomex.workspace.beta.data.remote.dto.TopicsResponseData

/** A menu icon of 20dp. */
@Composable
fun MenuIcon(resId: Int) {
    // The null contentDescription makes this icon decorative, so accessibility services skip it.
    Icon(painterResource(resId), contentDescription = null, modifier = Modifier.size(20.dp))
}

/** A plain icon of a drawable. */
@Composable
fun DrawableIcon(resId: Int, contentDescription: String?, modifier: Modifier) {
    Icon(painterResource(resId), contentDescription = contentDescription, modifier = modifier)
}

/** Asks for a topic name; confirm is enabled for a non-blank name and gives it trimmed. */
@Composable
fun TopicNameDialog(
    title: String,
    initialValue: String,
    isBusy: Boolean,
    confirmText: String = "Сохранить",
    onConfirm: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // rememberSaveable keeps the typed name across configuration changes. initialValue is read
    // only when the state is first created, so a later change of that parameter doesn't reset the
    // field.
    var name by rememberSaveable { mutableStateOf(initialValue) }
    // Confirm stays disabled for blank input such as three spaces and otherwise sends name.trim(),
    // so "  Q3 plans " arrives as "Q3 plans". Tapping outside the dialog and the cancel button
    // both call onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = { OutlinedTextField(value = name, onValueChange = { name = it }, label = topicNameLabel, singleLine = true, enabled = !isBusy) },
        confirmButton = {
            TextButton(onClick = { onConfirm(name.trim()) }, enabled = !isBusy && name.isNotBlank()) { Text(confirmText) }
        },
        dismissButton = { TextButton(onClick = onDismiss, content = topicCancelButtonContent) },
    )
}

/**
 * The actions on a topic: rename (when [canManage]), mark read, done/undone and the notification
 * mode ("all", "mentions", "muted").
 */
@Composable
fun TopicActionsDialog(
    canManage: Boolean,
    topic: TopicsResponseData,
    isBusy: Boolean,
    onDismiss: () -> Unit,
    onRename: () -> Unit,
    onMarkRead: () -> Unit,
    onToggleDone: () -> Unit,
    onNotifications: (String) -> Unit,
) {
    // No row closes the dialog itself; each only calls its lambda. The confirm slot holds a button
    // that just calls onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(topic.name) },
        text = {
            Column {
                // Rename shows only when canManage is true; every other row shows for everyone.
                if (canManage) DropdownMenuItem(text = renameTopicText, onClick = onRename, leadingIcon = renameTopicIcon, enabled = !isBusy)
                DropdownMenuItem(text = markReadText, onClick = onMarkRead, leadingIcon = markReadIcon, enabled = !isBusy)
                // Only the label follows topic.isDone: a done topic offers to reopen it and an
                // open one offers to mark it solved. onToggleDone gets no argument either way.
                DropdownMenuItem(
                    text = { Text(if (topic.isDone) "Вернуть в работу" else "Отметить решённой") },
                    onClick = onToggleDone,
                    leadingIcon = checkIcon,
                    enabled = !isBusy,
                )
                // Each pair maps a server mode string to its label, and a click passes the mode
                // string: tapping the third row calls onNotifications("muted"). No row marks the
                // mode currently in effect.
                listOf("all" to "Все уведомления", "mentions" to "Только упоминания", "muted" to "Без уведомлений").forEach { (mode, label) ->
                    DropdownMenuItem(text = { Text(label) }, onClick = { onNotifications(mode) }, enabled = !isBusy)
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss, content = topicCancelButtonContent) },
    )
}
