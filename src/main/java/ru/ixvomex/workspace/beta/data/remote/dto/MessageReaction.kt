package ru.ixvomex.workspace.beta.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One emoji reaction of one user to one message.
 */
@Serializable
data class MessageReaction(
    val uuid: String,
    @SerialName("user_uuid")
    val userUuid: String,
    @SerialName("emoji_name")
    val emojiName: String,
    @SerialName("message_uuid")
    val messageUuid: String,
)
