/*
 * Renders one message of the dialog list with its parts around it: the author's avatar row, the
 * name header, the time footer, the unread divider and the long-press actions menu. ChatMessage
 * chooses between the call view and the attachment view. It merges reaction counts into one chip
 * per emoji and adds the outbox status for messages the server has not confirmed. Reaction taps,
 * resends, verifies, hides and the selection toggle go to ChatDialogViewModel or to the caller's
 * callbacks. User data, the avatar base URL and the sending set are collected from the view
 * model's flows.
 */
package ru.ixvomex.workspace.beta.modules.chatdialog

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import ru.ixvomex.workspace.beta.ChatFlow
import ru.ixvomex.workspace.beta.R
import ru.ixvomex.workspace.beta.data.PersistedOutboxEntry
import ru.ixvomex.workspace.beta.data.remote.dto.MessageResponse
import ru.ixvomex.workspace.beta.data.remote.dto.UserResponseData
import ru.ixvomex.workspace.beta.ui.Avatar
import ru.ixvomex.workspace.beta.ui.EnhancedMarkdown
import ru.ixvomex.workspace.beta.ui.theme.LocalWorkspaceColorsPalette

/** The quick reactions of the message menu. */
internal val quickReactions = listOf(
    QuickReaction("👍", "+1", setOf("thumbsup", "like"), R.string.message_reaction_like),
    QuickReaction("❤️", "heart", setOf("red_heart"), R.string.message_reaction_heart),
    QuickReaction("😂", "joy", setOf("laughter"), R.string.message_reaction_laughter),
    QuickReaction("👏", "clap", setOf("applause"), R.string.message_reaction_applause),
    QuickReaction("👌", "ok_hand", setOf("ok"), R.string.message_reaction_ok),
    QuickReaction("😢", "cry", setOf("sadness"), R.string.message_reaction_sadness),
    QuickReaction("😮", "open_mouth", setOf("surprise"), R.string.message_reaction_surprise),
)

/** A message is dimmed while another message's menu is open, or while it is not among the selected ones. */
internal fun shouldBlurMessage(messageId: String, activeMenuMessageId: String?, selectedMessageUuids: Set<String>): Boolean =
    (activeMenuMessageId != null && activeMenuMessageId != messageId) ||
        (selectedMessageUuids.isNotEmpty() && messageId !in selectedMessageUuids)

/** A call message: its whole text is one web link to the call server's host (CallMessageView decides whether it can be joined). */
internal fun isCallLink(content: String, callServerUrl: String): Boolean {
    // The trimmed text must parse as a whole URI, and any parse failure gives false; text with
    // words after the link contains a space, which the URI parser rejects, so it is not taken as a
    // call.
    val link = runCatching { java.net.URI(content.trim()) }.getOrNull() ?: return false
    // A configured server URL that fails to parse or has no host part also gives false.
    val server = runCatching { java.net.URI(callServerUrl) }.getOrNull()?.host ?: return false
    // A link without a host (an opaque URI) has a null host, and Kotlin's nullable equals then
    // returns false; hosts are compared ignoring case.
    return link.scheme in setOf("http", "https") && link.host.equals(server, ignoreCase = true)
}

/**
 * RoundedCornerShape takes corners as topStart, topEnd, bottomEnd, bottomStart, so the small 4.dp
 * corner is bottom-end for own messages and bottom-start for others, on the side the bubble is
 * aligned to.
 */
internal fun messageBubbleShape(isOwn: Boolean): Shape =
    if (isOwn) RoundedCornerShape(12.dp, 12.dp, 4.dp, 12.dp) else RoundedCornerShape(12.dp, 12.dp, 12.dp, 4.dp)

/** One message of the list: its bubble, its reaction chips and, for an unconfirmed one, its outbox state. */
@Composable
internal fun ChatMessage(
    message: MessageResponse,
    viewModel: ChatDialogViewModel,
    navController: NavHostController,
    myReactionNames: Set<String>,
    resolveReactionEmojiText: (String) -> String,
    reactionAliasesByGlyph: Map<String, Set<String>>,
    messageReactionCounts: Map<String, Int>,
    messageReactionUsers: Map<String, List<String>>,
    usersByUuid: Map<String, UserResponseData>,
    reactionAvatarBaseUrl: String,
    currentUserAccountId: String,
    outboxEntry: PersistedOutboxEntry?,
    isVerifyingOutboxEntry: Boolean,
    selectionMode: Boolean,
    isSelected: Boolean,
    isDimmed: Boolean,
    onToggleSelection: () -> Unit,
    onScrollToLastMessage: () -> Unit,
) {
    val palette = LocalWorkspaceColorsPalette.current
    // The alpha is applied to the whole column, so a dimmed message fades its reactions and outbox
    // status as well. The click is added only in selection mode. An unselected row gets a fully
    // transparent background rather than none.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .alpha(if (isDimmed) 0.45f else 1f)
            .then(if (selectionMode) Modifier.combinedClickable(onClick = onToggleSelection) else Modifier)
            .background(if (isSelected) palette.primary.copy(alpha = .12f) else palette.background.copy(alpha = 0f))
            .padding(horizontal = 10.dp, vertical = 3.dp),
        horizontalAlignment = if (message.isOwn) Alignment.End else Alignment.Start,
    ) {
        // A message still held in the outbox is never shown as a call, even if its text is a call
        // link.
        if (outboxEntry == null && isCallLink(message.payload.content, viewModel.repo.jitsiServerUrl)) {
            CallMessageView(message, viewModel, navController, selectionMode, isSelected, onToggleSelection)
        } else {
            AttachmentMessageView(message.payload.content, message.payload.attachments, viewModel, message, navController, selectionMode, isSelected, onToggleSelection)
        }
        // Example: counts {"+1": 2, "thumbsup": 1} both resolve to 👍 and become one chip with
        // count 3.
        if (messageReactionCounts.isNotEmpty()) {
            // Reactions under several names of one emoji share a chip.
            val byGlyph = messageReactionCounts.entries.groupBy { resolveReactionEmojiText(it.key) }
            FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp), modifier = Modifier.padding(top = 3.dp)) {
                byGlyph.forEach { (glyph, entries) ->
                    val names = entries.map { it.key }.toSet()
                    // The same user can react under two names of one emoji, so the users are
                    // de-duplicated before the avatars are looked up.
                    val userUuids = entries.flatMap { messageReactionUsers[it.key].orEmpty() }.distinct()
                    MessageReactionChip(
                        displayEmoji = glyph,
                        count = entries.sumOf { it.value },
                        reactionUsers = userUuids.mapNotNull { usersByUuid[it] }.takeIf { it.size == userUuids.size && it.isNotEmpty() && it.size <= 3 },
                        selected = myReactionNames.any { it in names },
                        enabled = !selectionMode && outboxEntry == null,
                        avatarBaseUrl = reactionAvatarBaseUrl,
                        avatarOwnerAccountId = currentUserAccountId,
                        onClick = {
                            viewModel.onMessageReactionTap(
                                messageUuid = message.uuid,
                                emojiName = names.firstOrNull { it in myReactionNames } ?: names.first(),
                                alternativeEmojiNames = names + reactionAliasesByGlyph[glyph].orEmpty(),
                            )
                        },
                    )
                }
            }
            // The effect restarts whenever the counts map changes by equality, and also when
            // reactions first appear. Chips make the message taller, so the list is asked to
            // scroll again. It leaves composition once the counts become empty.
            LaunchedEffect(messageReactionCounts) { onScrollToLastMessage() }
        }
        // Only entries the server has not confirmed get a status line; confirmed messages have a
        // null entry.
        if (outboxEntry != null) OutboxEntryStatus(outboxEntry, isVerifyingOutboxEntry, viewModel)
    }
}

/** "Sending…", or "not sent" with resend, verify and hide (both asked first). */
@Composable
private fun OutboxEntryStatus(entry: PersistedOutboxEntry, verifying: Boolean, viewModel: ChatDialogViewModel) {
    val palette = LocalWorkspaceColorsPalette.current
    // The set holds local message UUIDs that are being sent right now; the entry shows as sending
    // while its UUID is in it.
    val sending by viewModel.sendingOutbox.collectAsState()
    var confirmResend by remember { mutableStateOf(false) }
    var confirmHide by remember { mutableStateOf(false) }
    // The dialog texts and button contents below come from this labels object.
    val labels = ComposableSingletonsChatDialogScreen
    // The branches are checked in order: an entry that is sending shows "sending" even while a
    // verify is in progress, and the buttons appear only when neither holds.
    when {
        entry.localMessageUuid in sending -> Text("Отправляется…", color = palette.textAdditional50, fontSize = 11.sp)
        verifying -> Text("Проверяю доставку…", color = palette.textAdditional50, fontSize = 11.sp)
        else -> Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Не отправлено", color = palette.indicatorRed, fontSize = 11.sp)
            TextButton(onClick = {
                // A first attempt that got no answer may have reached the server: ask before a duplicate.
                if (entry.attemptCount > 0) confirmResend = true else viewModel.resendOutboxEntry(entry.localMessageUuid)
            }, content = labels.resendOutboxEntryLabel)
            // Verify goes straight to the view model without a dialog; while the caller reports
            // verification, the buttons give way to the verifying text.
            TextButton(onClick = { viewModel.verifyOutboxEntry(entry.localMessageUuid) }, content = labels.verifyOutboxEntryLabel)
            TextButton(onClick = { confirmHide = true }, content = labels.hideOutboxEntryLabel)
        }
    }
    // Both dialogs sit outside the when, so an open dialog stays on screen even if the entry
    // switches to sending meanwhile. Each confirm clears its flag before calling the view model.
    if (confirmResend) {
        AlertDialog(
            onDismissRequest = { confirmResend = false },
            title = labels.confirmResendTitle,
            text = labels.confirmResendText,
            confirmButton = {
                TextButton(onClick = {
                    confirmResend = false
                    viewModel.resendOutboxEntry(entry.localMessageUuid)
                }, content = labels.confirmResendLabel)
            },
            dismissButton = { TextButton(onClick = { confirmResend = false }, content = labels.cancelResendLabel) },
        )
    }
    if (confirmHide) {
        AlertDialog(
            onDismissRequest = { confirmHide = false },
            title = labels.confirmHideTitle,
            text = labels.confirmHideText,
            confirmButton = {
                TextButton(onClick = {
                    confirmHide = false
                    viewModel.hideOutboxEntry(entry.localMessageUuid)
                }, content = labels.confirmHideLabel)
            },
            dismissButton = { TextButton(onClick = { confirmHide = false }, content = labels.cancelHideLabel) },
        )
    }
}

/** A message's row: others' messages start with the author's avatar, own ones sit at the end. */
@Composable
internal fun MessageRow(
    item: MessageResponse,
    viewModel: ChatDialogViewModel,
    navController: NavHostController,
    content: @Composable () -> Unit,
) {
    // The users map, the avatar base URL and the avatar owner id are read from the view model's
    // flows, so the row recomposes when any of them changes.
    val users by viewModel.usersByUuid.collectAsState()
    val baseUrl by viewModel.reactionAvatarBaseUrl.collectAsState()
    val owner by viewModel.reactionAvatarOwnerAccountId.collectAsState()
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = if (item.isOwn) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Bottom,
    ) {
        // Only others' messages get an avatar; own messages are pushed to the end by the
        // arrangement.
        if (!item.isOwn) {
            // The author may be missing from the map: the avatar then gets a null image and "?" as
            // its name, and the profile route still receives the author's UUID.
            val author = users[item.authorUuid]
            // The author's avatar opens their profile.
            Avatar(author?.avatar, baseUrl.orEmpty(), null, author?.displayableName() ?: "?", 32, false, owner, Modifier.clickable {
                navController.navigate(ChatFlow.ChatUserInfo(author?.displayableName() ?: "?", item.authorUuid, author?.avatar, author?.email))
            })
            // Gap between the avatar and the bubble.
            Spacer(Modifier.size(6.dp))
        }
        content()
    }
}

/** The author's name above someone else's message. */
@Composable
internal fun MessageHeader(item: MessageResponse, viewModel: ChatDialogViewModel) {
    // Returns before collecting state, so own messages neither show a header nor subscribe to the
    // users flow.
    if (item.isOwn) return
    val users by viewModel.usersByUuid.collectAsState()
    val palette = LocalWorkspaceColorsPalette.current
    Text(
        text = users[item.authorUuid]?.displayableName() ?: "Неизвестный",
        color = palette.primary,
        fontSize = 12.sp,
        modifier = Modifier.padding(bottom = 2.dp),
    )
}

/**
 * Shared by every footer; DateTimeFormatter is immutable, and "HH" gives a 24-hour clock.
 */
private val timeFormat = DateTimeFormatter.ofPattern("HH:mm")

/** The message's local time. */
@Composable
internal fun MessageFooter(item: MessageResponse) {
    val palette = LocalWorkspaceColorsPalette.current
    // The stored time is read as an ISO offset date-time and moved to the device zone. An instant
    // at 09:30 with offset +00:00 shows "12:30" in a +03:00 zone. Any parse failure yields null.
    val time = runCatching { OffsetDateTime.parse(item.createdAt).atZoneSameInstant(ZoneId.systemDefault()).format(timeFormat) }.getOrNull()
    // An unparseable time shows no footer at all, not a placeholder.
    if (time != null) {
        Text(text = time, color = palette.messageTimeColor, fontSize = 10.sp, modifier = Modifier.padding(top = 2.dp))
    }
}

/** The line above the first unread message. */
@Composable
internal fun UnreadMessagesMarker(unreadCount: Int) {
    val palette = LocalWorkspaceColorsPalette.current
    // Both dividers have weight 1f, so they split the leftover width equally and keep the label
    // centred.
    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        HorizontalDivider(modifier = Modifier.weight(1f), color = palette.primary)
        Text("Непрочитанные: $unreadCount", color = palette.primary, fontSize = 12.sp, modifier = Modifier.padding(horizontal = 8.dp))
        HorizontalDivider(modifier = Modifier.weight(1f), color = palette.primary)
    }
}

/**
 * The menu of a message: quick reactions and the full picker, then edit and delete (own
 * messages), copy, quote (whole or a fragment), add to the reply, forward and select. The
 * fragment dialog closes the menu after its quote.
 */
@Composable
internal fun MessageActionsMenu(
    expanded: Boolean,
    message: MessageResponse,
    onDismiss: () -> Unit,
    onReactionTap: (WorkspaceReactionSelection) -> Unit,
    onMoreReactionsClick: () -> Unit,
    onEditClick: () -> Unit,
    isDeletingMessage: Boolean,
    onDeleteClick: () -> Unit,
    onCopyClick: () -> Unit,
    onQuoteClick: () -> Unit,
    onQuoteWithText: (String) -> Unit,
    hasReplySession: Boolean,
    onAddQuoteClick: () -> Unit,
    onAddQuoteWithText: (String) -> Unit,
    onForwardClick: (() -> Unit)? = null,
    isSelected: Boolean,
    onSelectClick: () -> Unit,
) {
    // Has three states: null means no fragment dialog, false means quoting a fragment, and true
    // means adding a fragment to the reply.
    var fragmentDialogAdding by remember { mutableStateOf<Boolean?>(null) }
    // The effect is composed only while the menu is expanded and is keyed on the message UUID, so
    // its disposal runs when the menu closes or the message changes.
    if (expanded) DisposableEffect(message.uuid) { MessageActionsMenuDisposable(onDismiss) }
    // The menu hides while the fragment dialog is open but stays expanded. Dismissing the dialog
    // only clears the state, so the menu reappears.
    DropdownMenu(expanded = expanded && fragmentDialogAdding == null, onDismissRequest = onDismiss) {
        Row(modifier = Modifier.padding(horizontal = 8.dp)) {
            // A tap sends the reaction's name and aliases; the glyph is only displayed, and the
            // string resource labels it for accessibility.
            quickReactions.forEach { reaction ->
                val description = stringResource(reaction.descriptionRes)
                TextButton(onClick = { onReactionTap(WorkspaceReactionSelection(reaction.emojiName, reaction.aliases)) }) {
                    Text(reaction.glyph, fontSize = 18.sp, modifier = Modifier.semantics { contentDescription = description })
                }
            }
        }
        DropdownMenuItem(text = { Text(stringResource(R.string.message_reaction_more)) }, onClick = onMoreReactionsClick)
        if (message.isOwn) {
            DropdownMenuItem(text = { Text("Изменить") }, onClick = onEditClick)
            // Delete is disabled while a delete is in progress, so a second tap cannot start
            // another.
            DropdownMenuItem(text = { Text(if (isDeletingMessage) "Удаляю…" else "Удалить") }, enabled = !isDeletingMessage, onClick = onDeleteClick)
        }
        DropdownMenuItem(text = { Text("Копировать") }, onClick = onCopyClick)
        DropdownMenuItem(text = { Text("Цитировать") }, onClick = onQuoteClick)
        // Opens the fragment dialog in quote mode instead of calling back directly.
        DropdownMenuItem(text = { Text("Цитировать фрагмент") }, onClick = { fragmentDialogAdding = false })
        if (hasReplySession) {
            DropdownMenuItem(text = { Text("Добавить в ответ") }, onClick = onAddQuoteClick)
            // Offered only when a reply session exists, because it adds the fragment to that
            // reply.
            DropdownMenuItem(text = { Text("Добавить фрагмент в ответ") }, onClick = { fragmentDialogAdding = true })
        }
        // Forward appears only when the caller passes a callback.
        onForwardClick?.let { DropdownMenuItem(text = { Text("Переслать") }, onClick = it) }
        DropdownMenuItem(text = { Text(if (isSelected) "Снять выделение" else "Выделить") }, onClick = onSelectClick)
    }
    // On confirm the state is cleared first, then the fragment goes to the callback for the mode,
    // and onDismiss closes the menu itself.
    fragmentDialogAdding?.let { adding ->
        WorkspaceReplyFragmentDialog(
            sourceMarkdown = message.payload.content,
            adding = adding,
            onDismiss = { fragmentDialogAdding = null },
            onConfirm = { fragment ->
                fragmentDialogAdding = null
                if (adding) onAddQuoteWithText(fragment) else onQuoteWithText(fragment)
                onDismiss()
            },
        )
    }
}
