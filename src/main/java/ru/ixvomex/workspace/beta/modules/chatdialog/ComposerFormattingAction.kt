/*
 * Enumerates ten composer formatting actions as plain constants, with no behavior.
 */
package ru.ixvomex.workspace.beta.modules.chatdialog

enum class ComposerFormattingAction {
    BOLD,
    ITALIC,
    STRIKETHROUGH,
    QUOTE,
    BULLETED_LIST,
    NUMBERED_LIST,
    CODE,
    SPOILER,
    CODE_BLOCK,
    LINK
}
