/*
 * Renders the settings screen from the StateFlows of ProfileViewModel and sends every choice back
 * to it, apart from the folder, integration and about links, which go to the callbacks. The
 * own-user header switches between the loaded user, a spinner, and an error with a retry button.
 * The account, sound and status choices share one radio row, and the two toggles share one switch
 * row. The presence dialog is opened from the header but drawn after the Surface, and its confirm
 * hands status, emoji and text to setPresence.
 */
package ru.ixvomex.workspace.beta.modules.profile

import android.text.format.Formatter
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ru.ixvomex.workspace.beta.data.WorkspaceNotificationSound
import ru.ixvomex.workspace.beta.data.WorkspaceNotificationSoundController
import ru.ixvomex.workspace.beta.data.remote.dto.UserResponseData
import ru.ixvomex.workspace.beta.ui.Avatar

/**
 * Settings: the own avatar, name and presence, the stored accounts, the unread priorities, the
 * notification sound, the attachment cache and the ways on to folders, integrations and about.
 * While an action runs, an overlay blocks all input. Back leaves for the chats
 * ([onBackToChats]).
 */
@Composable
fun ProfileScreen(
    viewModel: ProfileViewModel,
    onBackToChats: () -> Unit,
    onFolderDisplayRequested: () -> Unit,
    onAbout: () -> Unit,
    onExternalIntegrations: () -> Unit,
) {
    val user by viewModel.user.collectAsState()
    val isLoading by viewModel.isLoading.collectAsState()
    val loadError by viewModel.loadError.collectAsState()
    val accounts by viewModel.accounts.collectAsState()
    val activeAccountId by viewModel.activeAccountId.collectAsState()
    val preferences by viewModel.uiPreferences.collectAsState()
    val chosenSound by viewModel.notificationSound.collectAsState()
    val cacheSizeBytes by viewModel.cacheSizeBytes.collectAsState()
    val actionInProgress by viewModel.actionInProgress.collectAsState()
    val actionError by viewModel.actionError.collectAsState()
    // The server base url comes from the shared UserViewModel and is passed on as an empty string
    // while it is null.
    val baseUrl by viewModel.userViewModel.baseUrl.collectAsState()

    // Each helper builds a new lambda per call, so they are remembered per view model to keep the
    // same callback instance across recompositions.
    val onAddAccount = remember(viewModel) { addAccountAction(viewModel) }
    val onDismissError = remember(viewModel) { clearActionError(viewModel) }
    val onPersonalUnreadChange = remember(viewModel) { onPersonalUnreadPriorityChange(viewModel) }
    val onUnmutedUnreadChange = remember(viewModel) { onUnmutedUnreadPriorityChange(viewModel) }
    // Saved across configuration changes, so an open status dialog stays open after rotation.
    var presenceDialogOpen by rememberSaveable { mutableStateOf(false) }
    val context = LocalContext.current
    // The stored sound is read once per context and shows until this view model records a choice;
    // after that notificationSound follows the view model.
    val storedSound = remember(context) { WorkspaceNotificationSoundController.selected(context) }
    val notificationSound = chosenSound ?: storedSound

    BackHandler(onBack = onBackToChats)

    Surface(modifier = Modifier.fillMaxSize()) {
        Box {
            Column(
                modifier = Modifier
                    .safeDrawingPadding()
                    .verticalScroll(rememberScrollState())
                    .padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                Text(text = "Настройки", style = MaterialTheme.typography.headlineSmall)
                // The banner shows only while actionError holds a message; runAction clears it
                // when the next action starts.
                actionError?.let { ActionErrorBanner(message = it, onDismiss = onDismissError) }

                // Copied to a local value so the when below can smart-cast it, which the delegated
                // user property does not allow.
                val loadedUser = user
                // A loaded user wins over loading, so a reload keeps the old header. switchAccount
                // first sets the user to null, which brings up the spinner while the new user
                // loads. A failed load with no user left shows the error and a retry button.
                when {
                    loadedUser != null -> OwnUserHeader(
                        user = loadedUser,
                        baseUrl = baseUrl.orEmpty(),
                        ownerAccountId = activeAccountId,
                        onPresenceClick = { presenceDialogOpen = true },
                        onResetAvatar = viewModel::resetAvatar,
                    )
                    isLoading -> CircularProgressIndicator()
                    else -> {
                        loadError?.let { Text(text = it, color = MaterialTheme.colorScheme.error) }
                        OutlinedButton(onClick = viewModel::loadOwnUser) { Text("Повторить") }
                    }
                }

                HorizontalDivider()
                SectionTitle("Аккаунты")
                // The active account is marked by id, and tapping it again does nothing. A row's
                // title falls back to the login when there is no display name.
                accounts.forEach { account ->
                    SelectableRow(
                        selected = account.accountId == activeAccountId,
                        onClick = { if (account.accountId != activeAccountId) viewModel.switchAccount(account.accountId) },
                        title = account.displayName ?: account.login,
                        subtitle = "${account.projectName} · ${account.baseUrl}",
                    )
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(onClick = onAddAccount) { Text("Добавить аккаунт") }
                    TextButton(onClick = viewModel::signOut) { Text("Выйти") }
                }

                HorizontalDivider()
                SectionTitle("Чаты")
                SwitchRow(
                    title = "Сначала личные непрочитанные",
                    checked = preferences.prioritizePersonalUnread,
                    onCheckedChange = onPersonalUnreadChange,
                )
                SwitchRow(
                    title = "Сначала непрочитанные каналы с уведомлениями",
                    checked = preferences.prioritizeUnmutedUnreadChannels,
                    onCheckedChange = onUnmutedUnreadChange,
                )
                LinkRow(title = "Папки", onClick = onFolderDisplayRequested)
                LinkRow(title = "Внешние интеграции", onClick = onExternalIntegrations)

                HorizontalDivider()
                SectionTitle("Звук уведомлений")
                // One row per enum entry, in declaration order. Each row is marked against the
                // view model's choice, or the stored one while there is none.
                WorkspaceNotificationSound.entries.forEach { sound ->
                    SelectableRow(
                        selected = sound == notificationSound,
                        onClick = { viewModel.selectNotificationSound(sound) },
                        title = notificationSoundLabel(sound),
                    )
                }

                HorizontalDivider()
                SectionTitle("Кэш вложений")
                // A null size has not been counted yet, so a placeholder shows; a counted size is
                // formatted with the platform's short file-size format.
                Text(
                    text = cacheSizeBytes?.let { Formatter.formatShortFileSize(context, it) } ?: "Подсчёт…",
                    style = MaterialTheme.typography.bodyMedium,
                )
                // Enabled only for a counted size above zero; an uncounted size counts as 0 and
                // leaves the button disabled.
                OutlinedButton(onClick = viewModel::clearCache, enabled = (cacheSizeBytes ?: 0L) > 0L) {
                    Text("Очистить кэш")
                }

                HorizontalDivider()
                LinkRow(title = "О приложении", onClick = onAbout)
            }
            // Drawn after the Column in the same Box, so it lies over the content and matches its
            // size while actionInProgress is true.
            if (actionInProgress) {
                Box(
                    modifier = Modifier
                        .matchParentSize()
                        .pointerInput(Unit, swallowPointerEventsToPreventInteraction),
                    contentAlignment = Alignment.Center,
                ) {
                    CircularProgressIndicator()
                }
            }
        }
    }

    // Local copy for the smart cast; the dialog needs a loaded user to take its starting values
    // from.
    val dialogUser = user
    if (presenceDialogOpen && dialogUser != null) {
        // Confirm closes the dialog before setPresence runs; setPresence itself does nothing when
        // no user is loaded.
        PresenceDialog(
            user = dialogUser,
            onConfirm = { status, emoji, text ->
                presenceDialogOpen = false
                viewModel.setPresence(status, emoji, text)
            },
            onDismiss = { presenceDialogOpen = false },
        )
    }
}

/**
 * Shows the own avatar, name, optional email and presence. The presence row and the Изменить
 * статус button both call onPresenceClick, and the reset button appears only while the user has an
 * avatar.
 */
@Composable
private fun OwnUserHeader(
    user: UserResponseData,
    baseUrl: String,
    ownerAccountId: String?,
    onPresenceClick: () -> Unit,
    onResetAvatar: () -> Unit,
) {
    // The label is the custom emoji and text, or the status name when both are empty; the tone
    // picks the dot colour.
    val presence = profilePresence(user)
    Row(verticalAlignment = Alignment.CenterVertically) {
        Avatar(
            avatarUrn = user.avatar,
            baseUrl = baseUrl,
            color = null,
            name = user.displayableName(),
            size = 64,
            hasPadding = true,
            ownerAccountId = ownerAccountId,
        )
        Column(modifier = Modifier.weight(1f)) {
            Text(text = user.displayableName(), style = MaterialTheme.typography.titleLarge)
            user.email?.let { Text(text = it, style = MaterialTheme.typography.bodySmall) }
            Row(
                modifier = Modifier
                    .clickable(role = Role.Button, onClick = onPresenceClick)
                    .padding(vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    modifier = Modifier
                        .size(10.dp)
                        .background(presenceToneColor(presence.tone), CircleShape),
                )
                Text(
                    text = presence.label,
                    modifier = Modifier.padding(start = 8.dp),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedButton(onClick = onPresenceClick) { Text("Изменить статус") }
        if (user.avatar != null) {
            TextButton(onClick = onResetAvatar) { Text("Сбросить аватар") }
        }
    }
}

/** The status choice with an optional emoji and text, started from the user's current presence. */
@Composable
private fun PresenceDialog(
    user: UserResponseData,
    onConfirm: (status: String, emoji: String, text: String) -> Unit,
    onDismiss: () -> Unit,
) {
    // Starts from the user's status only if it is one of the offered ones, otherwise from the
    // first, so a null or unknown status opens on active. The starting values are read when the
    // dialog enters composition, which happens on each opening.
    var status by rememberSaveable { mutableStateOf(user.status?.takeIf { it in profilePresenceStatuses } ?: profilePresenceStatuses.first()) }
    // A null emoji or text starts as an empty field; setPresence trims both and sends empty values
    // as none.
    var emoji by rememberSaveable { mutableStateOf(user.statusEmoji.orEmpty()) }
    var text by rememberSaveable { mutableStateOf(user.statusText.orEmpty()) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Статус") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                profilePresenceStatuses.forEach { option ->
                    SelectableRow(
                        selected = option == status,
                        onClick = { status = option },
                        title = profilePresenceStatusLabel(option),
                    )
                }
                OutlinedTextField(
                    value = emoji,
                    onValueChange = { emoji = it },
                    label = { Text("Эмодзи") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                OutlinedTextField(
                    value = text,
                    onValueChange = { text = it },
                    label = { Text("Текст статуса") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        },
        confirmButton = { TextButton(onClick = { onConfirm(status, emoji, text) }) { Text("Сохранить") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Отмена") } },
    )
}

/** The failure of the last action, until it is dismissed. */
@Composable
private fun ActionErrorBanner(message: String, onDismiss: () -> Unit) {
    // The message takes the spare width, and the close button stays at the end.
    Surface(color = MaterialTheme.colorScheme.errorContainer, shape = MaterialTheme.shapes.medium) {
        Row(modifier = Modifier.padding(start = 16.dp, end = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = message,
                color = MaterialTheme.colorScheme.onErrorContainer,
                modifier = Modifier.weight(1f),
            )
            TextButton(onClick = onDismiss) { Text("Закрыть") }
        }
    }
}

@Composable
private fun SectionTitle(title: String) {
    Text(text = title, style = MaterialTheme.typography.titleSmall)
}

/**
 * A radio-style choice row: the whole row is the selectable target with the radio role. The
 * subtitle, when given, stays on one line with an ellipsis.
 */
@Composable
private fun SelectableRow(selected: Boolean, onClick: () -> Unit, title: String, subtitle: String? = null) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .selectable(selected = selected, onClick = onClick, role = Role.RadioButton)
            .padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // onClick is null, so the button takes no clicks of its own and the row's selectable
        // handles them.
        RadioButton(selected = selected, onClick = null)
        Column(modifier = Modifier.padding(start = 12.dp)) {
            Text(text = title)
            subtitle?.let {
                Text(text = it, style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}

/**
 * Only the switch reacts to taps; the title beside it is plain text.
 */
@Composable
private fun SwitchRow(title: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(text = title, modifier = Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = onCheckedChange)
    }
}

/**
 * A full-width tappable text with the button role, which calls onClick.
 */
@Composable
private fun LinkRow(title: String, onClick: () -> Unit) {
    Text(
        text = title,
        style = MaterialTheme.typography.bodyLarge,
        modifier = Modifier
            .fillMaxWidth()
            .clickable(role = Role.Button, onClick = onClick)
            .padding(vertical = 8.dp),
    )
}

/**
 * Composable because the busy and neutral tones read theme colours; online and away use fixed
 * colours.
 */
@Composable
private fun presenceToneColor(tone: ProfilePresenceTone): Color = when (tone) {
    ProfilePresenceTone.ONLINE -> Color(0xFF2E7D32)
    ProfilePresenceTone.AWAY -> Color(0xFFF9A825)
    ProfilePresenceTone.BUSY -> MaterialTheme.colorScheme.error
    ProfilePresenceTone.NEUTRAL -> MaterialTheme.colorScheme.outline
}

/**
 * The when has no else branch, so each new sound entry needs a label here before the code
 * compiles.
 */
private fun notificationSoundLabel(sound: WorkspaceNotificationSound): String = when (sound) {
    WorkspaceNotificationSound.DEFAULT -> "Стандартный"
    WorkspaceNotificationSound.DIGITAL -> "Цифровой"
    WorkspaceNotificationSound.GLASS -> "Стекло"
    WorkspaceNotificationSound.PULSE -> "Пульс"
    WorkspaceNotificationSound.SUBTLE -> "Тихий"
}
