package ru.ixvomex.workspace.beta.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The raw reply to adding a reaction; validateAddMessageReactionResponse checks it.
 */
@Serializable
data class AddMessageReactionResponse(
    val uuid: String,
    @SerialName("message_uuid")
    val messageUuid: String,
    @SerialName("user_uuid")
    val userUuid: String,
    @SerialName("emoji_name")
    val emojiName: String,
)
