/*
 * Pairs a query string with start and end positions as one immutable value.
 */
package ru.ixvomex.workspace.beta.modules.chatdialog

data class ComposerMentionQuery(
    val start: Int,
    val end: Int,
    val query: String
)
