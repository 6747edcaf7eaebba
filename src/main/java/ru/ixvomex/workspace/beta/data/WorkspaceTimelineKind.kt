/*
 * Three timeline kinds, each carrying its own lowercase string in wireValue.
 */
package ru.ixvomex.workspace.beta.data

enum class WorkspaceTimelineKind(val wireValue: String) {
    FEED("feed"),
    STARRED("starred"),
    INBOX("inbox")
}
