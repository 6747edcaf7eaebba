/*
 * Holds a new channel's settings, with members as a set of UUID strings.
 */
package ru.ixvomex.workspace.beta.modules.chatchannels

data class CreateChannelInput(
    val name: String,
    val description: String,
    val inviteOnly: Boolean,
    val announce: Boolean,
    val memberUserUuids: Set<String>
)
