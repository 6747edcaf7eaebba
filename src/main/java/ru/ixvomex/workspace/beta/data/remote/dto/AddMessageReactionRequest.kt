package ru.ixvomex.workspace.beta.data.remote.dto

private const val MAX_REACTION_EMOJI_NAME_CHARS = 128

/**
 * Returns null unless all three response UUIDs parse and the message and user match what was
 * requested. Both sides are parsed before comparing, so differing spellings of one UUID still
 * match.
 */
fun validateAddMessageReactionResponse(
    response: AddMessageReactionResponse,
    requestedMessageUuid: String,
    expectedUserUuid: String
): MessageReaction? {
    val normalizedReactionUuid = response.uuid.parseCanonicalMessageUuid() ?: return null
    val normalizedMessageUuid = response.messageUuid.parseCanonicalMessageUuid() ?: return null
    val normalizedResponseUserUuid = response.userUuid.parseCanonicalMessageUuid() ?: return null
    if (
        normalizedMessageUuid != requestedMessageUuid.parseCanonicalMessageUuid() ||
        normalizedResponseUserUuid != expectedUserUuid.parseCanonicalMessageUuid()
    ) {
        return null
    }

    // The emoji name is kept only if it is 1 to 128 characters after trimming and has no control
    // characters.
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
