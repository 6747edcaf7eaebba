/*
 * Draws a chat bubble that lists a message's file attachments, followed by its optional markdown
 * text, and hosts that message's action menu. The local showActionsMenu flag and the view model's
 * openMessageMenu/closeMessageMenu calls are always changed together through two helper lambdas.
 * Three view model flows are collected with lifecycle awareness: the attachment currently
 * downloading, the messages being deleted, and whether a reply session exists.
 * formatAttachmentSize turns a byte count into the short size label shown under each file name.
 */
package ru.ixvomex.workspace.beta.modules.chatdialog

import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.onLongClick
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import java.util.Locale
import ru.ixvomex.workspace.beta.R
import ru.ixvomex.workspace.beta.data.remote.dto.MessageResponse
import ru.ixvomex.workspace.beta.ui.EnhancedMarkdown
import ru.ixvomex.workspace.beta.ui.theme.LocalWorkspaceColorsPalette

@Composable
fun AttachmentMessageView(
    text: String,
    attachments: List<WorkspaceAttachment>,
    viewModel: ChatDialogViewModel,
    item: MessageResponse,
    navController: NavHostController,
    selectionMode: Boolean = false,
    isSelected: Boolean = false,
    onToggleSelection: () -> Unit = {}
) {
    // The flag lives only in this composition, so the view model learns about menu state only
    // through the two helpers below. Setting the flag directly would leave the view model unaware
    // of the change.
    var showActionsMenu by remember { mutableStateOf(false) }
    val openActionsMenu: () -> Unit = {
        showActionsMenu = true
        viewModel.openMessageMenu(item.uuid)
    }
    val closeActionsMenu: () -> Unit = {
        showActionsMenu = false
        viewModel.closeMessageMenu(item.uuid)
    }
    // Holds at most one attachment uuid. Null means no download is running, and the attachment
    // rows check exactly that.
    val downloadingUuid by viewModel.downloadingAttachmentUuid.collectAsStateWithLifecycle()
    val deletingMessageUuids by viewModel.deletingMessageUuids.collectAsStateWithLifecycle()
    val hasReplySession by viewModel.hasReplySession.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val palette = LocalWorkspaceColorsPalette.current
    MessageRow(item, viewModel, navController) {
        Box {
        Column(
            modifier = Modifier
                .widthIn(max = 310.dp)
                .background(
                    color = if (item.isOwn) {
                        palette.messageOwnBackground
                    } else {
                        palette.messageBackground
                    },
                    shape = messageBubbleShape(item.isOwn)
                )
                .then(
                    if (selectionMode) Modifier
                    else Modifier
                        .pointerInput(item.uuid) {
                            // Keying pointerInput on item.uuid restarts the gesture detector when
                            // this slot shows a different message. Without the key, the old
                            // handler could keep running.
                            detectTapGestures(onLongPress = { openActionsMenu() })
                        }
                        .semantics(mergeDescendants = false) {
                            // This exposes the same long-press menu as an accessibility action.
                            // Returning true reports the action as handled.
                            onLongClick(label = "Действия с сообщением") {
                                openActionsMenu()
                                true
                            }
                        }
                )
                .padding(10.dp)
        ) {
            MessageHeader(item, viewModel)
            attachments.forEach { attachment ->
                val isDownloading = downloadingUuid == attachment.uuid
                Row(
                    modifier = Modifier
                        .padding(vertical = 3.dp)
                        .background(color = palette.background, shape = RoundedCornerShape(9.dp))
                        .then(
                            if (selectionMode) Modifier
                            else Modifier.combinedClickable(
                                enabled = downloadingUuid == null,
                                onClick = { viewModel.openAttachment(context, attachment) },
                                onLongClick = openActionsMenu
                            )
                        )
                        .padding(horizontal = 10.dp, vertical = 9.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    Icon(
                        painter = painterResource(id = R.drawable.attach_file),
                        contentDescription = null,
                        modifier = Modifier.size(30.dp),
                        tint = palette.iconBase
                    )
                    Spacer(modifier = Modifier.size(8.dp))
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            text = attachment.fileName,
                            color = palette.textHeaders,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Medium,
                            lineHeight = 17.sp,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 2
                        )
                        // Priority is downloading state first, then the formatted size, then the
                        // raw content type when the size is null. For example, sizeBytes 2048
                        // gives "2.0 KB", and a null size shows something like "application/pdf".
                        val sizeLabel = when {
                            isDownloading -> "Загрузка…"
                            attachment.sizeBytes != null -> formatAttachmentSize(attachment.sizeBytes)
                            else -> attachment.contentType
                        }
                        Text(
                            text = sizeLabel,
                            color = palette.textAdditional50,
                            fontSize = 11.sp,
                            maxLines = 1
                        )
                    }
                }
            }
            // A caption that is empty or only whitespace adds no markdown block, so a files-only
            // message ends right after its rows.
            if (text.isNotBlank()) {
                EnhancedMarkdown(
                    modifier = Modifier.padding(top = 6.dp),
                    markdown = text,
                    textStyle = TextStyle(color = palette.textHeaders, fontSize = 13.sp, lineHeight = 17.sp),
                    contentDescriptionSuffix = null,
                    viewModel = viewModel
                )
            }
            MessageFooter(item)
        }
        // The menu sits in the Box as a sibling of the bubble Column, so its visibility does not
        // depend on the bubble's own layout. Most callbacks run their view model action first and
        // then close the menu. The two quote-with-text callbacks close nothing here.
        MessageActionsMenu(
            expanded = showActionsMenu,
            message = item,
            onDismiss = closeActionsMenu,
            onReactionTap = { reaction ->
                viewModel.onMessageReactionTap(
                    messageUuid = item.uuid,
                    emojiName = reaction.emojiName,
                    alternativeEmojiNames = reaction.equivalentEmojiNames
                )
                closeActionsMenu()
            },
            onMoreReactionsClick = {
                closeActionsMenu()
                viewModel.openMessageReactionPicker(item.uuid)
            },
            onEditClick = {
                viewModel.onEditMessageClicked(item)
                closeActionsMenu()
            },
            isDeletingMessage = item.uuid in deletingMessageUuids,
            onDeleteClick = {
                viewModel.deleteMessage(item)
                closeActionsMenu()
            },
            onCopyClick = {
                viewModel.copyMessageText(context, item)
                closeActionsMenu()
            },
            onQuoteClick = {
                viewModel.onQuoteMessageClicked(item)
                closeActionsMenu()
            },
            onQuoteWithText = { quoted ->
                viewModel.onQuoteMessageClicked(item, quoted)
            },
            hasReplySession = hasReplySession,
            onAddQuoteClick = {
                viewModel.onAddQuoteMessageClicked(item)
                closeActionsMenu()
            },
            onAddQuoteWithText = { quoted ->
                viewModel.onAddQuoteMessageClicked(item, quoted)
            },
            onForwardClick = {
                viewModel.beginForward(item)
                closeActionsMenu()
            },
            isSelected = isSelected,
            onSelectClick = {
                onToggleSelection()
                closeActionsMenu()
            }
        )
        }
    }
}

/**
 * Uses binary steps of 1024 with one decimal place in the default locale, so the separator can be
 * a comma. For example, 512 gives "512 B", 1536 gives "1.5 KB" and 5242880 gives "5.0 MB". There
 * is no larger unit, so 2147483648 gives "2048.0 MB". Any negative value takes the bytes branch.
 */
fun formatAttachmentSize(bytes: Long): String {
    if (bytes < 1024) return "$bytes B"
    val kb = bytes / 1024.0
    // Rounding happens only when the number is formatted, so 1048575 bytes gives kb of about
    // 1023.999, which passes the check and prints "1024.0 KB".
    if (kb < 1024) return "%.1f KB".format(Locale.getDefault(), kb)
    val mb = kb / 1024.0
    return "%.1f MB".format(Locale.getDefault(), mb)
}
