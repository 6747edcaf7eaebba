/*
 * Checks the server's reply to adding a message reaction and turns it into a MessageReaction, or
 * returns null if any field is malformed or mismatched. AddMessageReactionRequest posts the
 * message UUID and emoji name. The caller then passes the reply, the UUID it sent and its own user
 * UUID to validateAddMessageReactionResponse.
 */
package ru.ixvomex.workspace.beta.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import ru.ixvomex.workspace.beta.data.remote.ApiError
import ru.ixvomex.workspace.beta.data.remote.ApiRequest
import ru.ixvomex.workspace.beta.data.remote.HTTPMethod

private const val MAX_REACTION_EMOJI_NAME_CHARS = 128

fun validateAddMessageReactionResponse(
    response: AddMessageReactionResponse,
    requestedMessageUuid: String,
    expectedUserUuid: String
): MessageReaction? {
    val normalizedReactionUuid = response.uuid.parseCanonicalMessageUuid() ?: return null
    val normalizedMessageUuid = response.messageUuid.parseCanonicalMessageUuid() ?: return null
    val normalizedResponseUserUuid = response.userUuid.parseCanonicalMessageUuid() ?: return null
    // Both sides go through the same parse before they are compared. If the requested or expected
    // UUID fails to parse, its null never equals the parsed reply value, so the reply is rejected.
    if (
        normalizedMessageUuid != requestedMessageUuid.parseCanonicalMessageUuid() ||
        normalizedResponseUserUuid != expectedUserUuid.parseCanonicalMessageUuid()
    ) {
        return null
    }

    // Length is counted in UTF-16 chars after trimming, so " 👍 " becomes a two-char name, and a
    // blank name becomes empty and is rejected.
    val normalizedEmojiName = response.emojiName.trim()
        .takeIf { candidate ->
            candidate.length in 1..MAX_REACTION_EMOJI_NAME_CHARS &&
                candidate.all { char -> !char.isISOControl() }
        }
        ?: return null

    return MessageReaction(
        uuid = normalizedReactionUuid,
        userUuid = normalizedResponseUserUuid,
        emojiName = normalizedEmojiName,
        messageUuid = normalizedMessageUuid
    )
}

/** Adds the caller's reaction to a message; validateAddMessageReactionResponse checks the reply. */
class AddMessageReactionRequest(
    messageUuid: String,
    emojiName: String,
) : ApiRequest<AddMessageReactionRequestData, AddMessageReactionResponse, ApiError> {
    override val method: HTTPMethod = HTTPMethod.POST
    override val url: String = "/api/workspace/v1/messenger/message_reactions/"
    override val data: AddMessageReactionRequestData = AddMessageReactionRequestData(messageUuid, emojiName)
}

@Serializable
data class AddMessageReactionRequestData(
    @SerialName("message_uuid")
    val messageUuid: String,
    @SerialName("emoji_name")
    val emojiName: String,
)
