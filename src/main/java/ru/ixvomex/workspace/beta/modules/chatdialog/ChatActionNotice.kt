/*
 * Immutable value pairing a Long event id with a message; equality compares both fields.
 */
package ru.ixvomex.workspace.beta.modules.chatdialog

data class ChatActionNotice(
    val eventId: Long,
    val message: String,
)
