package ru.ixvomex.workspace.beta.data

import java.time.Instant
import java.time.OffsetDateTime
import java.util.UUID

import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

import ru.ixvomex.workspace.beta.data.remote.dto.DeletedMessageReaction
import ru.ixvomex.workspace.beta.data.remote.dto.MessageReaction
import ru.ixvomex.workspace.beta.data.remote.dto.MessageResponse
import ru.ixvomex.workspace.beta.data.remote.dto.parseCanonicalMessageUuid

private const val STABLE_REALTIME_CONNECTION_MILLIS = 60_000L

private const val INITIAL_REALTIME_RETRY_DELAY_MILLIS = 1_000L

private const val MAX_REALTIME_RETRY_DELAY_MILLIS = 30_000L

private const val MAX_TRACKED_REALTIME_REACTION_IDENTITIES = 4_096

private const val MAX_REALTIME_REACTION_NAME_CHARS = 128

private const val MAX_REACTION_COUNT_OVERRIDES = 256

private const val MESSAGE_PROJECTION_EVENT_BUFFER_CAPACITY = 64

/**
 * Reconnects are taken only in the foreground and only while backing off.
 */
internal fun shouldAcceptRealtimeReconnect(
    state: ru.ixvomex.workspace.beta.data.RealtimeConnectionState,
    appForeground: Boolean,
): Boolean = appForeground && state == ru.ixvomex.workspace.beta.data.RealtimeConnectionState.BACKING_OFF

internal suspend fun awaitRealtimeRetryOrTimeout(
    requests: ReceiveChannel<Unit>,
    timeoutMillis: Long,
): Boolean {
    // A Unit element is never null, so a non-null result means a retry request arrived before the
    // timeout.
    require(timeoutMillis > 0) { "Realtime retry timeout must be positive" }
    return withTimeoutOrNull(timeoutMillis) { requests.receive() } != null
}

private fun JsonObject.eventEpochVersion(): Int? =
    this["epoch_version"]
        ?.jsonPrimitive
        ?.contentOrNull
        ?.toIntOrNull()

/**
 * Returns null for the whole page if afterEpoch is negative or any event lacks an integer
 * epoch_version. Also null if an epoch repeats or is not above afterEpoch. With afterEpoch 5,
 * epochs 8, 6, 7 come back as 6, 7, 8, but 5, 6 or 6, 6 give null.
 */
internal fun validateAndOrderRealtimeCatchUpPage(
    events: List<JsonObject>,
    afterEpoch: Int,
): List<JsonObject>? {
    if (afterEpoch < 0) return null
    val orderedEvents = events.map { event ->
        (event.eventEpochVersion() ?: return null) to event
    }.sortedBy { (epoch, _) -> epoch }
    var previousEpoch = afterEpoch
    orderedEvents.forEach { (epoch, _) ->
        if (epoch <= previousEpoch) return null
        previousEpoch = epoch
    }
    return orderedEvents.map { (_, event) -> event }
}

/**
 * The delay resets to 1 s only after READY and at least 60 s connected. Otherwise it doubles up to
 * 30 s: 1, 2, 4, 8, 16, then 30 s.
 */
internal fun nextRealtimeRetryDelay(
    currentDelayMillis: Long,
    readyReceived: Boolean,
    connectedDurationMillis: Long,
): Long = if (readyReceived && connectedDurationMillis >= STABLE_REALTIME_CONNECTION_MILLIS) {
    INITIAL_REALTIME_RETRY_DELAY_MILLIS
} else {
    (currentDelayMillis * 2).coerceAtMost(MAX_REALTIME_RETRY_DELAY_MILLIS)
}

internal data class ReactionTarget(
    val messageUuid: String,
    val emojiName: String,
)

/**
 * Reaction and user UUIDs must parse even though only the message UUID is kept. The trimmed emoji
 * name must be 1–128 chars with no control characters.
 */
private fun MessageReaction.validTargetOrNull(): ReactionTarget? {
    val uuidValid = parseCanonicalMessageUuid(uuid) != null
    val userIdentityValid = parseCanonicalMessageUuid(userUuid) != null
    if (!uuidValid || !userIdentityValid) return null
    val messageUuid = parseCanonicalMessageUuid(messageUuid) ?: return null
    val emojiName = emojiName.trim()
        .takeIf { it.length in 1..MAX_REALTIME_REACTION_NAME_CHARS }
        ?.takeUnless { name -> name.any { it.isISOControl() } }
        ?: return null
    return ReactionTarget(messageUuid, emojiName)
}

internal fun DeletedMessageReaction.hasValidIdentity(): Boolean =
    parseCanonicalMessageUuid(uuid) != null &&
        parseCanonicalMessageUuid(userUuid) != null

private fun DeletedMessageReaction.validTargetOrNull(): ReactionTarget? {
    if (!hasValidIdentity()) return null
    val messageUuid = parseCanonicalMessageUuid(messageUuid ?: return null) ?: return null
    val emojiName = emojiName?.trim()
        ?.takeIf { it.length in 1..MAX_REALTIME_REACTION_NAME_CHARS }
        ?.takeUnless { name -> name.any { it.isISOControl() } } ?: return null
    return ReactionTarget(messageUuid, emojiName)
}

internal data class RepositoryMessagePosition(
    val createdAt: Instant,
    val uuid: String,
)

internal fun repositoryMessagePosition(message: MessageResponse): RepositoryMessagePosition? {
    val createdAt = runCatching { OffsetDateTime.parse(message.createdAt).toInstant() }.getOrNull() ?: return null
    /**
     * Round-tripping through UUID gives one canonical text form, so the tiebreak does not depend
     * on input casing.
     */
    val uuid = runCatching { UUID.fromString(message.uuid).toString() }.getOrNull() ?: return null
    return RepositoryMessagePosition(createdAt, uuid)
}

/**
 * Orders by creation time, with the normalized UUID string as tiebreak, so messages with equal
 * timestamps still get a fixed order.
 */
internal fun compareRepositoryMessagePositions(
    left: RepositoryMessagePosition,
    right: RepositoryMessagePosition,
): Int = left.createdAt.compareTo(right.createdAt)
    .takeIf { it != 0 }
    ?: left.uuid.compareTo(right.uuid)
