/*
 * Turns message markdown into styled text in two stages. renderWorkspaceMarkdownInlineMetadata
 * parses the markdown and marks mentions and spoilers with string annotations. EnhancedMarkdown
 * then colours the mentions, covers each unrevealed spoiler with a clickable cover, and builds a
 * content description that replaces hidden spoilers with a label. Mentions resolve through a
 * catalog taken from LocalWorkspaceMentionCatalog, or else built from the view model's users.
 * Revealed spoilers are saved by their number, for each markdown string.
 */
package ru.ixvomex.workspace.beta.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withLink
import androidx.compose.ui.text.withStyle
import ru.ixvomex.workspace.beta.R
import ru.ixvomex.workspace.beta.data.remote.dto.UserResponseData
import ru.ixvomex.workspace.beta.modules.chatdialog.ChatDialogViewModel
import ru.ixvomex.workspace.beta.ui.theme.LocalWorkspaceColorsPalette

/** The users that `@username` mentions can name, by username. */
class WorkspaceMentionCatalog(users: Collection<UserResponseData>) {
    /**
     * If two users share a username, associateBy keeps the last one.
     */
    private val byUsername = users.associateBy { it.username }

    fun user(username: String): UserResponseData? = byUsername[username]

    companion object {
        val Empty = WorkspaceMentionCatalog(emptyList())
    }
}

/**
 * A null default means EnhancedMarkdown builds its own catalog from the view model's users.
 */
val LocalWorkspaceMentionCatalog = staticCompositionLocalOf<WorkspaceMentionCatalog?> { null }

/** Annotation tags of a rendered message. */
const val MARKDOWN_MENTION_TAG = "mention"
const val MARKDOWN_SPOILER_TAG = "spoiler"

/**
 * Groups: 1 is spoiler, 2 bold, 3 strike, 4 code, 5 and 6 link text and target, 7 italic, 8
 * mention, 9 shortcode. Alternatives are tried left to right, so **x** is bold, not two italics.
 * An italic marker can't follow a word character or *, which leaves snake_case names plain: the _
 * in a_b follows the word character a.
 */
private val inlineToken = Regex(
    """\|\|(.+?)\|\||\*\*(.+?)\*\*|~~(.+?)~~|`([^`]+)`|\[([^\]]+)]\(([^)\s]+)\)|(?<![\w*])[*_](?![\s*_])(.+?)(?<!\s)[*_](?!\w)|@([\w.\-]+)|:([\w+\-]+):""",
)

/**
 * The markdown of a message as styled text: bold, italic, strike-through, code and links; block
 * quotes, lists and code blocks line by line; `@username` of a known user as `@Full Name`
 * (annotated [MARKDOWN_MENTION_TAG] with the username); `:shortcode:` as its emoji; and `||text||`
 * as a spoiler (annotated [MARKDOWN_SPOILER_TAG] with its number, the text itself kept).
 */
fun renderWorkspaceMarkdownInlineMetadata(
    sourceMarkdown: String,
    mentionCatalog: WorkspaceMentionCatalog,
    shortcodeResolve: (String) -> String?,
): AnnotatedString = buildAnnotatedString {
    // One counter serves the whole message, so spoilers are numbered 0, 1, 2 in source order, an
    // outer spoiler before the ones inside it.
    var spoilers = 0
    var inCodeBlock = false
    // Recurses into matched content, so styles nest; code, unknown mentions and shortcodes are not
    // parsed again.
    fun AnnotatedString.Builder.inline(text: String) {
        var position = 0
        for (match in inlineToken.findAll(text)) {
            // Text between matches is copied unchanged.
            append(text.substring(position, match.range.first))
            position = match.range.last + 1
            // Every content group needs at least one character, and groups that did not take part
            // are empty strings, so exactly one branch below matches.
            val g = match.groupValues
            when {
                g[1].isNotEmpty() -> {
                    // The annotation covers the spoiler's whole inner text, with the bars removed.
                    pushStringAnnotation(MARKDOWN_SPOILER_TAG, (spoilers++).toString())
                    inline(g[1])
                    pop()
                }
                g[2].isNotEmpty() -> withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { inline(g[2]) }
                g[3].isNotEmpty() -> withStyle(SpanStyle(textDecoration = TextDecoration.LineThrough)) { inline(g[3]) }
                // Code is appended raw, so markdown inside backticks stays literal.
                g[4].isNotEmpty() -> withStyle(SpanStyle(fontFamily = FontFamily.Monospace)) { append(g[4]) }
                g[5].isNotEmpty() -> withLink(LinkAnnotation.Url(g[6])) {
                    withStyle(SpanStyle(textDecoration = TextDecoration.Underline)) { inline(g[5]) }
                }
                g[7].isNotEmpty() -> withStyle(SpanStyle(fontStyle = FontStyle.Italic)) { inline(g[7]) }
                g[8].isNotEmpty() -> {
                    // A mention is shown as the full name only when the catalog knows the
                    // username.
                    val user = mentionCatalog.user(g[8])
                    if (user == null) {
                        // An unknown username is kept as typed, with its @.
                        append(match.value)
                    } else {
                        // The annotation holds the username, while the visible text shows the
                        // display name.
                        pushStringAnnotation(MARKDOWN_MENTION_TAG, user.username)
                        withStyle(SpanStyle(fontWeight = FontWeight.SemiBold)) { append("@" + user.displayableName()) }
                        pop()
                    }
                }
                else -> append(shortcodeResolve(g[9]) ?: match.value)
            }
        }
        // The tail after the last match, or the whole text when nothing matched.
        append(text.substring(position))
    }
    var firstLine = true
    sourceMarkdown.lines().forEach { line ->
        // Fence lines of a code block are not shown.
        if (line.trimStart().startsWith("```")) {
            // A fence only toggles the mode and adds no line; an unclosed fence leaves the rest of
            // the message monospace.
            inCodeBlock = !inCodeBlock
            return@forEach
        }
        // A newline goes before each shown line except the first, so there is no trailing newline
        // and no blank line where a fence was.
        if (!firstLine) append('\n')
        firstLine = false
        when {
            // Lines inside a code block skip inline parsing.
            inCodeBlock -> withStyle(SpanStyle(fontFamily = FontFamily.Monospace)) { append(line) }
            line.startsWith(">") -> withStyle(SpanStyle(fontStyle = FontStyle.Italic)) {
                append("│ ")
                // Removes ">" and one space after it, so "> hi" becomes "│ hi" in italics.
                inline(line.removePrefix(">").removePrefix(" "))
            }
            // Only "- " or "* " at column zero make a bullet; indented items are parsed as plain
            // lines.
            line.startsWith("- ") || line.startsWith("* ") -> {
                append("• ")
                inline(line.substring(2))
            }
            else -> inline(line)
        }
    }
}

/**
 * A message's markdown as rendered text. Spoilers stay hidden (blanked) until tapped, and screen
 * readers hear them as hidden text; [contentDescriptionSuffix] is read after the text.
 */
@Composable
fun EnhancedMarkdown(
    markdown: String,
    textStyle: TextStyle,
    contentDescriptionSuffix: String?,
    viewModel: ChatDialogViewModel,
    modifier: Modifier = Modifier,
) {
    val palette = LocalWorkspaceColorsPalette.current
    val users by viewModel.usersByUuid.collectAsState()
    // A provided catalog wins; otherwise one is rebuilt whenever the users map changes.
    val catalog = LocalWorkspaceMentionCatalog.current ?: remember(users) { WorkspaceMentionCatalog(users.values) }
    val context = LocalContext.current.applicationContext
    val resolve = remember(context) { WorkspaceEmojiShortcodeCatalog.resolver(context) }
    // Parsing is cached on its three inputs; the reveal set is not among them, so a tap restyles
    // the text without parsing it again.
    val rendered = remember(markdown, catalog, resolve) { renderWorkspaceMarkdownInlineMetadata(markdown, catalog, resolve) }
    // rememberSaveable keeps the reveal set across configuration changes and resets it when the
    // markdown changes.
    var revealed by rememberSaveable(markdown) { mutableStateOf(emptySet<String>()) }
    val hiddenLabel = stringResource(R.string.markdown_spoiler_hidden)
    val spoilers = rendered.getStringAnnotations(MARKDOWN_SPOILER_TAG, 0, rendered.length)
    val shown = buildAnnotatedString {
        append(rendered)
        rendered.getStringAnnotations(MARKDOWN_MENTION_TAG, 0, rendered.length).forEach {
            addStyle(SpanStyle(color = palette.primary), it.start, it.end)
        }
        spoilers.filter { it.item !in revealed }.forEach { spoiler ->
            addStyle(SpanStyle(color = Color.Transparent, background = palette.textAdditional30), spoiler.start, spoiler.end)
            // Each link gets its own tag; tapping it adds the number to revealed, and the next
            // composition leaves that spoiler uncovered.
            addLink(LinkAnnotation.Clickable(MARKDOWN_SPOILER_TAG + spoiler.item) { revealed = revealed + spoiler.item }, spoiler.start, spoiler.end)
        }
    }
    // For example, "a ||b|| c" renders as "a b c" with one spoiler, and while hidden it is read as
    // "a ", then the label, then " c".
    val description = buildString {
        var position = 0
        spoilers.filter { it.item !in revealed }.forEach { spoiler ->
            append(rendered.text, position, spoiler.start)
            append(hiddenLabel)
            position = spoiler.end
        }
        append(rendered.text.substring(position))
        // The suffix follows a comma and a space, after any hidden-spoiler labels.
        contentDescriptionSuffix?.let { append(", ").append(it) }
    }
    // The description is set as the text's semantics, so screen readers hear it rather than the
    // raw text.
    Text(text = shown, style = textStyle, modifier = modifier.semantics { contentDescription = description })
}
