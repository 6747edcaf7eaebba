package ru.ixvomex.workspace.beta.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A removed reaction. The message and emoji may be absent, and decode as null then.
 */
@Serializable
data class DeletedMessageReaction(
    val uuid: String,
    @SerialName("user_uuid")
    val userUuid: String,
    @SerialName("message_uuid")
    val messageUuid: String? = null,
    @SerialName("emoji_name")
    val emojiName: String? = null,
)
