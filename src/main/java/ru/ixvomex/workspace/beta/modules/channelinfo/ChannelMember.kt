/*
 * Pairs a user record with a role string and a binding identifier.
 */
package ru.ixvomex.workspace.beta.modules.channelinfo

import ru.ixvomex.workspace.beta.data.remote.dto.UserResponseData

data class ChannelMember(
    val user: UserResponseData,
    val role: String,
    val bindingUuid: String
)
