package ru.ixvomex.workspace.beta.modules.chatdialog

/**
 * Private at top level, so only code in this file can use it.
 */
private data class ComposerSelectionMutation(
    val text: String,
    val selectionStartOffset: Int,
    val selectionEndOffset: Int
)
