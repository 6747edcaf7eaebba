package ru.ixvomex.workspace.beta.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The body of AddStreamRequest. directUserUuid is set only for a direct chat with that user.
 */
@Serializable
data class AddStreamRequestData(
    val name: String,
    val description: String,
    @SerialName("direct_user_uuid")
    val directUserUuid: String?,
    @SerialName("invite_only")
    val inviteOnly: Boolean? = null,
    val announce: Boolean? = null,
    val source: AddStreamRequestSource = AddStreamRequestSource(),
)
