package ru.ixvomex.workspace.beta.modules.chatdialog

import androidx.compose.ui.text.AnnotatedString

/** One reply tab: a quoted message (or a fragment of it) and the answer written to it. */
data class WorkspaceReplyTab(
    val messageUuid: String,
    val quotedMarkdown: String,
    val answer: String = "",
)

/** The reply tabs of the composer; the composer edits the answer of the active one. */
data class WorkspaceReplySession(
    val tabs: List<WorkspaceReplyTab> = emptyList(),
    val activeTabIndex: Int = 0,
) {
    fun withActiveAnswer(answer: String): WorkspaceReplySession =
        if (activeTabIndex !in tabs.indices) this
        else copy(tabs = tabs.mapIndexed { index, tab -> if (index == activeTabIndex) tab.copy(answer = answer) else tab })
}

/**
 * The message a reply session sends: each quote as a markdown block quote followed by its
 * answer, in tab order. Null when there are no tabs.
 */
fun buildWorkspaceReplyMarkdown(session: WorkspaceReplySession): String? {
    if (session.tabs.isEmpty()) return null
    return session.tabs.joinToString("\n\n") { tab ->
        val quote = tab.quotedMarkdown.trim().lines().joinToString("\n") { "> $it" }
        listOf(quote, tab.answer.trim()).filter { it.isNotEmpty() }.joinToString("\n\n")
    }
}

/** The text of rendered markdown, as a reader selects from it. */
fun workspaceMarkdownPlainText(rendered: AnnotatedString): String = rendered.text
