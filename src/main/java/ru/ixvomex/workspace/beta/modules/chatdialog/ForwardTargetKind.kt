/*
 * Two target kinds, CHANNEL and DIRECT; callers can switch exhaustively.
 */
package ru.ixvomex.workspace.beta.modules.chatdialog

enum class ForwardTargetKind {
    CHANNEL,
    DIRECT,
}
