/*
 * Renders a chat message that carries a call link as a bubble that can join the call through the
 * Jitsi Meet SDK. Joining is possible only when the link's host matches the repository's
 * configured Jitsi server; otherwise a tap falls back to the message actions menu. The link is
 * parsed once per composition into a server and room pair, and the click handler, icon tint and
 * content description all read that one result. The menu's open flag lives in local remembered
 * state and is mirrored to the view model through openMessageMenu and closeMessageMenu.
 */
package ru.ixvomex.workspace.beta.modules.chatdialog

import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import java.net.URL
import org.jitsi.meet.sdk.JitsiMeetActivity
import org.jitsi.meet.sdk.JitsiMeetConferenceOptions
import ru.ixvomex.workspace.beta.R
import ru.ixvomex.workspace.beta.data.remote.dto.MessageResponse
import ru.ixvomex.workspace.beta.ui.theme.LocalWorkspaceColorsPalette

/**
 * Call-message bubble placed through MessageRow, with its actions menu stacked over it in a Box;
 * selectionMode turns off the bubble's own click handling.
 */
@Composable
internal fun CallMessageView(
    item: MessageResponse,
    viewModel: ChatDialogViewModel,
    navController: NavHostController,
    selectionMode: Boolean = false,
    isSelected: Boolean = false,
    onToggleSelection: () -> Unit = {},
) {
    // Changed only through openMenu and closeMenu, so the local flag and the view model's open or
    // close calls stay paired for this message's uuid.
    val menuOpen = remember { mutableStateOf(false) }
    val openMenu = {
        menuOpen.value = true
        viewModel.openMessageMenu(item.uuid)
    }
    val closeMenu = {
        menuOpen.value = false
        viewModel.closeMessageMenu(item.uuid)
    }

    // Contains the UUIDs of messages whose deletion is in progress. It drives isDeletingMessage for this
    // message's menu.
    val deletingMessageUuids by viewModel.deletingMessageUuids.collectAsStateWithLifecycle()
    // Collected here only to be handed to MessageActionsMenu unchanged.
    val hasReplySession by viewModel.hasReplySession.collectAsStateWithLifecycle()
    val colors = LocalWorkspaceColorsPalette.current
    val context = LocalContext.current

    val payload = item.payload
    // runCatching turns content that is not a parsable URL into null instead of throwing. A null
    // link disables joining and makes the title fall back to "Workspace".
    val callUrl = runCatching { URL(payload.content) }.getOrNull()
    // A blank setting yields null, which makes jitsiCallTarget null for every call message, so
    // taps open the menu instead.
    val configuredJitsiBaseUrl = viewModel.repo.jitsiServerUrl
        .takeIf { it.isNotBlank() }
        ?.let { runCatching { URL(it) }.getOrNull() }
    // Slashes are trimmed from both ends, so the path "/team-sync/" gives the room "team-sync". A
    // path of only "/" or an empty path becomes blank and then null, which blocks joining.
    val callRoom = callUrl?.path
        ?.trim('/')
        ?.takeIf { it.isNotBlank() }
    // The call opens in-app only when its HTTPS link points at the configured Jitsi server.
    val jitsiCallTarget = if (configuredJitsiBaseUrl != null &&
        callUrl != null &&
        callUrl.protocol == "https" &&
        callUrl.host == configuredJitsiBaseUrl.host &&
        callRoom != null
    ) {
        // The configured server URL, not the message link, is handed to the SDK. Only the hosts
        // are compared, so the link's port and the configured URL's scheme are not checked.
        configuredJitsiBaseUrl to callRoom
    } else {
        null
    }
    val canJoinCall = jitsiCallTarget != null

    // The Boolean chooses whether the bubble gets click and long-press handling; when false, the
    // plain Modifier adds none.
    val messageContent: @Composable (Boolean) -> Unit = { clickable ->
        Column(
            modifier = Modifier
                .widthIn(max = 310.dp)
                .background(colors.messageActiveCallBackground, messageBubbleShape(item.isOwn))
                .then(
                    if (clickable) {
                        // A long press always opens the menu. A short tap joins the call when a
                        // target was resolved, and otherwise opens the menu as well.
                        Modifier.combinedClickable(
                            onLongClick = { openMenu() },
                            onClick = {
                                if (jitsiCallTarget != null) {
                                    val options = JitsiMeetConferenceOptions.Builder()
                                        .setServerURL(jitsiCallTarget.first)
                                        .setRoom(jitsiCallTarget.second)
                                        .build()
                                    JitsiMeetActivity.launch(context, options)
                                } else {
                                    openMenu()
                                }
                            },
                        )
                    } else {
                        Modifier
                    }
                )
                .padding(horizontal = 11.dp, vertical = 9.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = "Звонок",
                    color = colors.indicatorGreen,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                // Unlike callRoom, only the leading character is dropped, so "/team/" is shown as
                // "team/". A null or blank result is shown as "Workspace".
                Text(
                    text = callUrl?.path?.drop(1).orEmpty().ifBlank { "Workspace" },
                    color = colors.textHeaders,
                    fontSize = 13.sp,
                    modifier = Modifier
                        .weight(1f)
                        .padding(horizontal = 12.dp),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // Tint and description both follow canJoinCall, so a call that cannot be joined is
                // drawn with the disabled icon colour.
                Icon(
                    painter = painterResource(R.drawable.call),
                    contentDescription = if (canJoinCall) "Присоединиться к звонку" else "Звонок недоступен",
                    tint = if (canJoinCall) {
                        colors.indicatorGreen
                    } else {
                        colors.iconDisable
                    },
                )
            }
            // A Spacer with no size plus 2dp top padding leaves a 2dp gap above the header.
            Spacer(modifier = Modifier.padding(top = 2.dp))
            MessageHeader(item, viewModel)
            MessageFooter(item)
        }
    }

    MessageRow(
        item,
        viewModel,
        navController,
    ) {
        Box {
            // In selection mode the bubble is drawn without click handling, so it cannot join the
            // call or open the menu.
            messageContent(!selectionMode)
            // Placed in the same Box as the bubble so the menu is shown over it. Most actions call
            // closeMenu after acting, but onQuoteWithText and onAddQuoteWithText leave the menu
            // state unchanged here.
            MessageActionsMenu(
                expanded = menuOpen.value,
                message = item,
                onDismiss = closeMenu,
                onReactionTap = { reaction ->
                    viewModel.onMessageReactionTap(
                        item.uuid,
                        reaction.emojiName,
                        reaction.equivalentEmojiNames,
                    )
                    closeMenu()
                },
                onMoreReactionsClick = {
                    closeMenu()
                    viewModel.openMessageReactionPicker(item.uuid)
                },
                onEditClick = {
                    viewModel.onEditMessageClicked(item)
                    closeMenu()
                },
                isDeletingMessage = deletingMessageUuids.contains(item.uuid),
                onDeleteClick = {
                    viewModel.deleteMessage(item)
                    closeMenu()
                },
                onCopyClick = {
                    viewModel.copyMessageText(context, item)
                    closeMenu()
                },
                onQuoteClick = {
                    viewModel.onQuoteMessageClicked(item)
                    closeMenu()
                },
                onQuoteWithText = { fragment ->
                    viewModel.onQuoteMessageClicked(item, fragment)
                },
                hasReplySession = hasReplySession,
                onAddQuoteClick = {
                    viewModel.onAddQuoteMessageClicked(item)
                    closeMenu()
                },
                onAddQuoteWithText = { fragment ->
                    viewModel.onAddQuoteMessageClicked(item, fragment)
                },
                onForwardClick = {
                    viewModel.beginForward(item)
                    closeMenu()
                },
                isSelected = isSelected,
                onSelectClick = {
                    onToggleSelection()
                    closeMenu()
                },
            )
        }
    }
}
