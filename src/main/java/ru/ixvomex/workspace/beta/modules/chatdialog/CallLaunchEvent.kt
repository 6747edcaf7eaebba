/*
 * Immutable value holding one room name string; instances with the same name compare equal.
 */
package ru.ixvomex.workspace.beta.modules.chatdialog

data class CallLaunchEvent(
    val roomName: String,
)
