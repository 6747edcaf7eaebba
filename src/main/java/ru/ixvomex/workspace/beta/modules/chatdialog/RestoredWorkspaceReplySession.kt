/*
 * Pairs a reply session with the active answer text restored with it.
 */
package ru.ixvomex.workspace.beta.modules.chatdialog

data class RestoredWorkspaceReplySession(
    val session: WorkspaceReplySession,
    val activeAnswer: String
)
