/*
 * Holds message uuids plus a limitReached flag defaulting to false.
 */
package ru.ixvomex.workspace.beta.modules.chatdialog

data class ForwardSelectionUpdate(
    val messageUuids: List<String>,
    val limitReached: Boolean = false
)
