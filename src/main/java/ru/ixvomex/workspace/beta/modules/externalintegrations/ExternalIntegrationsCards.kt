package ru.ixvomex.workspace.beta.modules.externalintegrations

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp
import ru.ixvomex.workspace.beta.data.WorkspaceAccount
import ru.ixvomex.workspace.beta.data.remote.dto.ExternalAccountResponse
import ru.ixvomex.workspace.beta.data.remote.dto.ExternalAccountSelectionMode
import ru.ixvomex.workspace.beta.data.remote.dto.ExternalBridgeInstanceAction
import ru.ixvomex.workspace.beta.data.remote.dto.ExternalBridgeInstanceResponse
import ru.ixvomex.workspace.beta.data.remote.dto.ExternalChatResponse
import ru.ixvomex.workspace.beta.data.remote.dto.ExternalOperationResponse

@Composable
private fun IntegrationCard(content: @Composable () -> Unit) {
    Card(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp)) {
        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            content()
        }
    }
}

/** Opens url in the browser; a missing url or a failure to open calls onFailure. */
@Composable
private fun rememberOpenInBrowser(url: String?, onFailure: () -> Unit): () -> Unit {
    val uriHandler = LocalUriHandler.current
    return {
        val opened = !url.isNullOrBlank() && runCatching { uriHandler.openUri(url) }.isSuccess
        if (!opened) onFailure()
    }
}

@Composable
internal fun ExternalAccountCard(
    account: ExternalAccountResponse,
    busy: Boolean,
    onOpenSettings: () -> Unit,
    onReconnect: () -> Unit,
    onDisconnect: () -> Unit,
    onDelete: () -> Unit,
) {
    val disconnected = account.status == "disconnected"
    IntegrationCard {
        Text(text = account.settings.email ?: "Zulip", style = MaterialTheme.typography.titleMedium)
        account.settings.serverUrl?.let { Text(text = it, style = MaterialTheme.typography.bodySmall) }
        Text(
            text = buildString {
                append(if (disconnected) "Отключён" else "Подключён")
                append(" · ")
                append(if (account.settings.selectionMode == ExternalAccountSelectionMode.ALL) "все чаты" else "выбранные чаты")
            },
            style = MaterialTheme.typography.bodySmall,
            color = if (disconnected) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
        )
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            TextButton(onClick = onOpenSettings, enabled = !busy) { Text("Настройки") }
            TextButton(onClick = onReconnect, enabled = !busy) { Text("Переподключить") }
            if (!disconnected) TextButton(onClick = onDisconnect, enabled = !busy) { Text("Отключить") }
            TextButton(onClick = onDelete, enabled = !busy) { Text("Удалить") }
        }
    }
}

/**
 * One chat of an account: where it is selected (this project, another one, none) and what can be
 * done with it. With the account in "all chats" mode nothing is selected by hand.
 */
@Composable
internal fun ExternalChatCard(
    account: ExternalAccountResponse,
    chat: ExternalChatResponse,
    activeAccount: WorkspaceAccount?,
    busy: Boolean,
    isSelectAll: Boolean,
    onSelectChat: () -> Unit,
    onDeselectChat: () -> Unit,
    onMoveChatHere: () -> Unit,
    onOpenPlatformError: () -> Unit,
) {
    val here = chat.projectId != null && chat.projectId == activeAccount?.projectId
    val elsewhere = chat.projectId != null && !here
    val openSource = rememberOpenInBrowser(account.settings.serverUrl, onOpenPlatformError)
    IntegrationCard {
        Text(text = chat.name ?: chat.uuid, style = MaterialTheme.typography.bodyLarge)
        Text(
            text = when {
                isSelectAll -> "Передаются все чаты аккаунта"
                here -> "В этом проекте"
                elsewhere -> "В другом проекте"
                else -> "Не выбран"
            },
            style = MaterialTheme.typography.bodySmall,
        )
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            when {
                elsewhere -> OutlinedButton(onClick = onMoveChatHere, enabled = !busy) { Text("Перенести сюда") }
                isSelectAll -> Unit
                here -> TextButton(onClick = onDeselectChat, enabled = !busy) { Text("Убрать") }
                else -> OutlinedButton(onClick = onSelectChat, enabled = !busy) { Text("Выбрать") }
            }
            TextButton(onClick = openSource) { Text("Открыть в Zulip") }
        }
    }
}

@Composable
internal fun ExternalOperationCard(
    operation: ExternalOperationResponse,
    serverUrl: String,
    busy: Boolean,
    onRetry: () -> Unit,
    onDiscard: () -> Unit,
    onOpenPlatformError: () -> Unit,
) {
    val failed = operation.status == "failed"
    val openSource = rememberOpenInBrowser(serverUrl, onOpenPlatformError)
    IntegrationCard {
        Text(text = if (failed) "Операция не выполнена" else "Операция в очереди", style = MaterialTheme.typography.bodyLarge)
        operation.error?.let { Text(text = it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
        if (operation.retryRequiresConfirmation) {
            Text(text = "Повтор может продублировать сообщение", style = MaterialTheme.typography.bodySmall)
        }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            if (failed) OutlinedButton(onClick = onRetry, enabled = !busy) { Text("Повторить") }
            TextButton(onClick = onDiscard, enabled = !busy) { Text("Отменить") }
            if (serverUrl.isNotEmpty()) TextButton(onClick = openSource) { Text("Открыть в Zulip") }
        }
    }
}

/** The actions that fit the status: pause a running bridge, resume a paused or failed one, restart any. */
internal fun externalBridgeActionsFor(status: String): List<ExternalBridgeInstanceAction> = buildList {
    if (status == "running") add(ExternalBridgeInstanceAction.PAUSE)
    if (status == "paused" || status == "failed") add(ExternalBridgeInstanceAction.RESUME)
    add(ExternalBridgeInstanceAction.RESTART)
}

internal fun externalBridgeActionLabel(action: ExternalBridgeInstanceAction): String = when (action) {
    ExternalBridgeInstanceAction.PAUSE -> "Приостановить"
    ExternalBridgeInstanceAction.RESUME -> "Возобновить"
    ExternalBridgeInstanceAction.RESTART -> "Перезапустить"
}

@Composable
internal fun ExternalBridgeInstanceCard(
    instance: ExternalBridgeInstanceResponse,
    busy: Boolean,
    onAction: (ExternalBridgeInstanceAction) -> Unit,
) {
    IntegrationCard {
        Text(text = instance.uuid, style = MaterialTheme.typography.bodyMedium)
        Text(
            text = "Состояние: ${instance.status} · ревизия ${instance.revision}",
            style = MaterialTheme.typography.bodySmall,
            color = if (instance.status == "failed") MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
        )
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            externalBridgeActionsFor(instance.status).forEach { action ->
                TextButton(onClick = { onAction(action) }, enabled = !busy) { Text(externalBridgeActionLabel(action)) }
            }
        }
    }
}
