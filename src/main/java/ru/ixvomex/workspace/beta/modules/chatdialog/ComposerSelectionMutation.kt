package ru.ixvomex.workspace.beta.modules.chatdialog

/**
 * The composer text and selection after a formatting action.
 */
internal data class ComposerSelectionMutation(
    val text: String,
    val selectionStartOffset: Int,
    val selectionEndOffset: Int
)
