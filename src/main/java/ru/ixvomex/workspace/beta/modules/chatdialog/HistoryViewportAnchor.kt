/*
 * Records a message uuid with its offset from the viewport start.
 */
package ru.ixvomex.workspace.beta.modules.chatdialog

internal data class HistoryViewportAnchor(
    val messageUuid: String,
    val offsetFromViewportStart: Int,
)
