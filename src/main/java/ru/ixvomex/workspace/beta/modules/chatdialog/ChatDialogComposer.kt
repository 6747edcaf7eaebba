/*
 * Turns composer state into text edits and UI: pure helpers rewrite a TextFieldValue for markdown
 * formatting and mention completion, and the composables draw the message composer around a
 * ChatDialogViewModel. MessageComposer keeps its own TextFieldValue so the selection survives,
 * reports each text change to the view model, and copies the view model's text back only when the
 * two differ. Formatting buttons go through applyFormatting. Mention suggestions are recomputed on
 * every recomposition by findComposerMentionQuery and composerMentionSuggestions. Picked files go
 * to the view model together with the current context.
 */
package ru.ixvomex.workspace.beta.modules.chatdialog

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.ixvomex.workspace.beta.data.remote.dto.UserResponseData
import ru.ixvomex.workspace.beta.ui.theme.LocalWorkspaceColorsPalette

/** The markers each formatting action puts around the selection (inline) or before each selected line (blocks). */
internal fun applyFormatting(value: TextFieldValue, action: ComposerFormattingAction): ComposerSelectionMutation {
    val text = value.text
    // min and max make a backwards selection behave like a forward one; a collapsed cursor gives
    // an empty selected string, and the markers then go around the cursor.
    val start = value.selection.min
    val end = value.selection.max
    val selected = text.substring(start, end)
    fun wrap(open: String, close: String = open): ComposerSelectionMutation {
        val replaced = text.substring(0, start) + open + selected + close + text.substring(end)
        // The new selection covers the original text inside the markers: selecting hi in hi there
        // with BOLD gives **hi** there, selected from 2 to 4.
        return ComposerSelectionMutation(replaced, start + open.length, start + open.length + selected.length)
    }
    fun prefixLines(prefix: (Int) -> String): ComposerSelectionMutation {
        // Backs up to the start of the line that holds the selection start, and lineStart equals
        // start when the character before start is a newline: for ab\ncd with selection 3 to 5,
        // lastIndexOf finds index 2 and lineStart is 3.
        val lineStart = text.lastIndexOf('\n', (start - 1).coerceAtLeast(0)).let { if (it < 0 || start == 0) 0 else it + 1 }
        val block = text.substring(lineStart, end)
        // Each line of the block gets a prefix chosen by its index, so NUMBERED_LIST turns a\nb
        // into 1. a\n2. b; the returned selection spans the whole rewritten block.
        val prefixed = block.split('\n').mapIndexed { i, line -> prefix(i) + line }.joinToString("\n")
        return ComposerSelectionMutation(text.substring(0, lineStart) + prefixed + text.substring(end), lineStart, lineStart + prefixed.length)
    }
    return when (action) {
        ComposerFormattingAction.BOLD -> wrap("**")
        ComposerFormattingAction.ITALIC -> wrap("_")
        ComposerFormattingAction.STRIKETHROUGH -> wrap("~~")
        ComposerFormattingAction.CODE -> wrap("`")
        ComposerFormattingAction.SPOILER -> wrap("||")
        // The fences sit on their own lines, and the selection still covers only the original
        // text, just after the four characters of the opening fence.
        ComposerFormattingAction.CODE_BLOCK -> wrap("```\n", "\n```")
        ComposerFormattingAction.QUOTE -> prefixLines { "> " }
        ComposerFormattingAction.BULLETED_LIST -> prefixLines { "- " }
        ComposerFormattingAction.NUMBERED_LIST -> prefixLines { "${it + 1}. " }
        ComposerFormattingAction.LINK -> {
            val replaced = text.substring(0, start) + "[" + selected + "](https://)" + text.substring(end)
            // The 3 counts the opening bracket and the two characters between label and URL, so
            // the selection covers exactly the eight-character placeholder URL for the user to
            // type over; with an empty selection at 0 it spans 3 to 11.
            val urlStart = start + selected.length + 3
            ComposerSelectionMutation(replaced, urlStart, urlStart + "https://".length)
        }
    }
}

/** The `@name` being typed right before the cursor; null when the cursor is not in one. */
internal fun findComposerMentionQuery(value: TextFieldValue): ComposerMentionQuery? {
    // A range selection never counts as a mention.
    if (!value.selection.collapsed) return null
    val cursor = value.selection.start
    val before = value.text.substring(0, cursor)
    val at = before.lastIndexOf('@')
    // Only the last @ before the cursor counts, and it must start the text or follow whitespace,
    // so an address such as name@host gives null.
    if (at < 0 || (at > 0 && !before[at - 1].isWhitespace())) return null
    val query = before.substring(at + 1)
    // Any character other than a letter, digit, underscore, dot or hyphen ends the mention, so a
    // space after @jo closes it. An empty query right after typing @ passes and matches every
    // user, so the first five are offered.
    if (query.any { !(it.isLetterOrDigit() || it == '_' || it == '.' || it == '-') }) return null
    // start is the index of the @ and end is the cursor; this range is later replaced when a
    // suggestion is inserted.
    return ComposerMentionQuery(at, cursor, query)
}

/** Users whose name or username contains the query, at most five. */
internal fun composerMentionSuggestions(query: ComposerMentionQuery, users: Collection<UserResponseData>): List<ComposerMentionSuggestion> =
    users.filter { it.username.contains(query.query, ignoreCase = true) || it.displayableName().contains(query.query, ignoreCase = true) }
        .take(5)
        .map { ComposerMentionSuggestion(it.uuid, it.displayableName(), it.username, it.email.orEmpty(), it.status.orEmpty()) }

/**
 * Button text for each formatting action. The toolbar reads it with getValue, which throws for an
 * action that has no entry, so a new action needs a label here.
 */
private val formattingLabels = mapOf(
    ComposerFormattingAction.BOLD to "B",
    ComposerFormattingAction.ITALIC to "I",
    ComposerFormattingAction.STRIKETHROUGH to "S",
    ComposerFormattingAction.QUOTE to "❝",
    ComposerFormattingAction.BULLETED_LIST to "•",
    ComposerFormattingAction.NUMBERED_LIST to "1.",
    ComposerFormattingAction.CODE to "</>",
    ComposerFormattingAction.SPOILER to "||",
    ComposerFormattingAction.CODE_BLOCK to "```",
    ComposerFormattingAction.LINK to "🔗",
)

/** A picked file in the composer: its name and size, "uploading" during its upload, and its remove button. */
@Composable
internal fun SelectedAttachmentPreview(attachment: SelectedLocalAttachment, isUploading: Boolean, canRemove: Boolean, onRemove: () -> Unit) {
    val palette = LocalWorkspaceColorsPalette.current
    Row(
        modifier = Modifier.padding(end = 6.dp).background(palette.messageBackground, RoundedCornerShape(9.dp)).padding(start = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column {
            Text(attachment.fileName, color = palette.textHeaders, fontSize = 12.sp, maxLines = 1)
            // Falls back to the content type when the size is unknown; while uploading, the status
            // label replaces both.
            val size = attachment.sizeBytes?.let(::formatAttachmentSize) ?: attachment.contentType
            Text(if (isUploading) "Загрузка…" else size, color = palette.textAdditional50, fontSize = 11.sp, maxLines = 1)
        }
        TextButton(onClick = onRemove, enabled = canRemove) { Text("✕") }
    }
}

/** The composer: reply tabs, the edited message, write and preview tabs, formatting, mentions and send. */
@Composable
internal fun MessageComposer(viewModel: ChatDialogViewModel) {
    val palette = LocalWorkspaceColorsPalette.current
    val context = LocalContext.current
    val text by viewModel.composerText.collectAsState()
    val sending by viewModel.sending.collectAsState()
    val editing by viewModel.editingMessage.collectAsState()
    val replySession by viewModel.replySession.collectAsState()
    val users by viewModel.usersByUuid.collectAsState()
    val attachments by viewModel.selectedAttachments.collectAsState()
    // This value and sendingState are kept as State objects rather than delegated values, and are
    // passed as they are into the attachment row content.
    val uploadingAttachmentUri = viewModel.uploadingAttachmentUri.collectAsState()
    val sendingState = viewModel.sending.collectAsState()
    val pickFiles = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { viewModel.addAttachments(context, it) }
    // Holds text plus selection. It is remembered once and starts with the view model's text and
    // the cursor at the end.
    var field by remember { mutableStateOf(TextFieldValue(text, TextRange(text.length))) }
    var mode by remember { mutableStateOf(ComposerMode.WRITE) }
    // The view model changes the text too (edit, quote, after a send): follow it.
    LaunchedEffect(text) {
        // Copies only when the texts differ, so the echo of the field's own edits leaves the
        // selection alone; a change made elsewhere puts the cursor at the end.
        if (field.text != text) field = TextFieldValue(text, TextRange(text.length))
    }
    // Derived from the local field on every recomposition, so suggestions appear and disappear as
    // the cursor moves.
    val mentionQuery = findComposerMentionQuery(field)
    val suggestions = mentionQuery?.let { composerMentionSuggestions(it, users.values) }.orEmpty()
    Column(modifier = Modifier.fillMaxWidth().padding(8.dp)) {
        if (replySession.tabs.isNotEmpty()) {
            Row(modifier = Modifier.horizontalScroll(rememberScrollState()), verticalAlignment = Alignment.CenterVertically) {
                // Each tab's buttons act by its index: select, remove, or open its source message.
                // The chip label is the first 24 characters of its quoted markdown.
                replySession.tabs.forEachIndexed { index, tab ->
                    FilterChip(
                        selected = index == replySession.activeTabIndex,
                        onClick = { viewModel.selectReplyTab(index) },
                        label = { Text("❝ " + tab.quotedMarkdown.take(24), maxLines = 1) },
                        modifier = Modifier.padding(end = 4.dp),
                    )
                    TextButton(onClick = { viewModel.openReplySource(tab.messageUuid) }) { Text("↗") }
                    TextButton(onClick = { viewModel.removeReplyTab(index) }) { Text("✕") }
                }
            }
        }
        editing?.let {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Изменение сообщения", color = palette.primary, fontSize = 12.sp, modifier = Modifier.weight(1f))
                TextButton(onClick = viewModel::cancelEditing) { Text("Отмена") }
            }
        }
        ComposerModeTabs(mode) { mode = it }
        // Preview renders the view model's text with the active reply answer. The formatting row,
        // the suggestions and the text field exist only in write mode.
        if (mode == ComposerMode.PREVIEW) {
            ComposerMarkdownPreview(
                markdown = buildComposerPreviewMarkdown(text, replySession.withActiveAnswer(text)),
                hasAttachments = attachments.isNotEmpty(),
                viewModel = viewModel,
                modifier = Modifier.fillMaxWidth(),
            )
        } else {
            Row(modifier = Modifier.horizontalScroll(rememberScrollState())) {
                // Each action rewrites the local field first, with its new selection, and only
                // then reports the text. Because the field already matches when the sync effect
                // runs, the selection set here is kept; reporting first would move the cursor to
                // the end.
                ComposerFormattingAction.entries.forEach { action ->
                    TextButton(onClick = {
                        val mutation = applyFormatting(field, action)
                        field = TextFieldValue(mutation.text, TextRange(mutation.selectionStartOffset, mutation.selectionEndOffset))
                        viewModel.onComposerTextChange(mutation.text)
                    }) { Text(formattingLabels.getValue(action)) }
                }
            }
            // The null check lets the click handler below use mentionQuery's range.
            if (suggestions.isNotEmpty() && mentionQuery != null) {
                LazyColumn(modifier = Modifier.heightIn(max = 180.dp)) {
                    items(
                        count = suggestions.size,
                        key = ComposerMentionKeySelector({ it.userUuid }, suggestions),
                        contentType = ComposerMentionContentTypeSelector(ComposerMentionNoContentType, suggestions),
                    ) { index ->
                        ComposerMentionItemContent(suggestions, index, { suggestion ->
                            val inserted = "@" + suggestion.username + " "
                            // Replaces the @ and the typed query with @username plus a space and
                            // puts the cursor after it: hi @jo with the cursor at 6 and user john
                            // becomes hi @john with the cursor at 9.
                            val updated = field.text.replaceRange(mentionQuery.start, mentionQuery.end, inserted)
                            field = TextFieldValue(updated, TextRange(mentionQuery.start + inserted.length))
                            viewModel.onComposerTextChange(updated)
                        }, palette)
                    }
                }
            }
            // Selection-only changes update the field but are not reported; the view model hears
            // only about text changes.
            OutlinedTextField(
                value = field,
                onValueChange = {
                    field = it
                    if (it.text != text) viewModel.onComposerTextChange(it.text)
                },
                placeholder = { Text("Сообщение") },
                modifier = Modifier.fillMaxWidth().testTag("composer"),
            )
        }
        if (attachments.isNotEmpty()) {
            LazyRow(modifier = Modifier.padding(top = 4.dp)) {
                val attachmentRow = AttachmentItemContent(attachments, viewModel, context, uploadingAttachmentUri, sendingState)
                items(attachments.size) { attachmentRow(this, it) }
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Picking is disabled while sending, and the picker accepts any content type.
            TextButton(onClick = { pickFiles.launch("*/*") }, enabled = !sending) { Text("📎") }
            Text(if (sending) "Отправляю…" else "", color = palette.textAdditional50, fontSize = 12.sp, modifier = Modifier.weight(1f))
            // Sending is allowed with blank text when there is a reply tab or an attachment. The
            // same button saves instead while a message is being edited.
            TextButton(
                onClick = { viewModel.sendMessage(context) },
                enabled = !sending && (text.isNotBlank() || replySession.tabs.isNotEmpty() || attachments.isNotEmpty()),
                modifier = Modifier.testTag("send"),
            ) { Text(if (editing != null) "Сохранить" else "Отправить") }
        }
    }
}
