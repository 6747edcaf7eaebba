/*
 * Keeps a realtime event stream running for the active account and turns its events into flows for
 * the screens; the top-level helpers above the class do the checks and sums that need no state.
 * The class's coroutine runs runAccount, which loops connectOnce with waits from
 * nextRealtimeRetryDelay. Inside a connection, the READY frame starts catchUp, and every later
 * frame goes through applyLiveEvent; both end in applyEvent. The stored cursor in the account's
 * realtime cursor store is shared by catchUp and applyLiveEvent, and it moves only forward so that
 * no event is applied twice. Reaction tracking and the newest call position live in memory only.
 */
package ru.ixvomex.workspace.beta.data

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.net.URI
import java.time.Instant
import java.time.OffsetDateTime
import java.util.UUID
import java.util.concurrent.atomic.AtomicLong

import io.ktor.client.plugins.websocket.webSocket
import io.ktor.client.request.header
import io.ktor.http.HttpHeaders
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import io.ktor.websocket.readText

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive

import ru.ixvomex.workspace.beta.data.remote.ApiResult
import ru.ixvomex.workspace.beta.data.remote.WorkspaceAPIClient
import ru.ixvomex.workspace.beta.data.remote.dto.DEFAULT_EVENTS_PAGE_SIZE
import ru.ixvomex.workspace.beta.data.remote.dto.DeletedMessageReaction
import ru.ixvomex.workspace.beta.data.remote.dto.EventsRequest
import ru.ixvomex.workspace.beta.data.remote.dto.EventsResponseData
import ru.ixvomex.workspace.beta.data.remote.dto.MessageReaction
import ru.ixvomex.workspace.beta.data.remote.dto.MessageResponse
import ru.ixvomex.workspace.beta.data.remote.dto.ServerSettingsRequest
import ru.ixvomex.workspace.beta.data.remote.dto.ServerSettingsResponseData
import ru.ixvomex.workspace.beta.data.remote.dto.Stream
import ru.ixvomex.workspace.beta.data.remote.dto.TopicsResponseData
import ru.ixvomex.workspace.beta.data.remote.dto.parseCanonicalMessageUuid
import ru.ixvomex.workspace.beta.data.remote.performRequest

/**
 * A connection that got READY and stayed open at least this long counts as stable, and the retry
 * delay goes back to its first value.
 */
private const val STABLE_REALTIME_CONNECTION_MILLIS = 60_000L

private const val INITIAL_REALTIME_RETRY_DELAY_MILLIS = 1_000L

/**
 * Ceiling of the doubling backoff: a 16 s wait doubles to 32 s and is cut to 30 s.
 */
private const val MAX_REALTIME_RETRY_DELAY_MILLIS = 30_000L

/**
 * Bound on trackedReactions; past it, the reaction ids inserted earliest are evicted first.
 */
private const val MAX_TRACKED_REALTIME_REACTION_IDENTITIES = 4_096

/**
 * Emoji names are trimmed first, then must be 1 to this many characters long.
 */
private const val MAX_REALTIME_REACTION_NAME_CHARS = 128

/**
 * Bound on the reactionCounts map; past it, the target set least recently is dropped first.
 */
private const val MAX_REACTION_COUNT_OVERRIDES = 256

/**
 * Number of projection events held for slow collectors before the oldest are dropped.
 */
private const val MESSAGE_PROJECTION_EVENT_BUFFER_CAPACITY = 64

/**
 * A manual retry is taken only while waiting between attempts and only in the foreground; in
 * CONNECTING or CONNECTED there is no wait to cut short.
 */
internal fun shouldAcceptRealtimeReconnect(
    state: RealtimeConnectionState,
    appForeground: Boolean,
): Boolean = appForeground && state == RealtimeConnectionState.BACKING_OFF

/**
 * Returns true when a retry request arrived before the timeout and false when the wait ran out;
 * runAccount connects again in both cases.
 */
internal suspend fun awaitRealtimeRetryOrTimeout(
    requests: ReceiveChannel<Unit>,
    timeoutMillis: Long,
): Boolean {
    // A zero or negative timeout throws IllegalArgumentException instead of returning at once.
    require(timeoutMillis > 0) { "Realtime retry timeout must be positive" }
    return withTimeoutOrNull(timeoutMillis) { requests.receive() } != null
}

/**
 * Reads epoch_version whether it came as a JSON number or as a numeric string; a missing key, JSON
 * null or non-integer content gives null.
 */
private fun JsonObject.eventEpochVersion(): Int? =
    this["epoch_version"]
        ?.jsonPrimitive
        ?.contentOrNull
        ?.toIntOrNull()

/**
 * Returns the events sorted by epoch, or null to reject the whole page; for example, with
 * afterEpoch 5 the epochs 8, 6, 7 come back as 6, 7, 8, while 6, 6 or a lone 5 reject the page.
 */
internal fun validateAndOrderRealtimeCatchUpPage(
    events: List<JsonObject>,
    afterEpoch: Int,
): List<JsonObject>? {
    if (afterEpoch < 0) return null
    // The return inside map leaves the whole function, so one event without an epoch discards the
    // page.
    val orderedEvents = events.map { event ->
        (event.eventEpochVersion() ?: return null) to event
    }.sortedBy { (epoch, _) -> epoch }
    var previousEpoch = afterEpoch
    // After sorting, each epoch must be above the one before it, which rejects duplicates and any
    // epoch at or below afterEpoch.
    orderedEvents.forEach { (epoch, _) ->
        if (epoch <= previousEpoch) return null
        previousEpoch = epoch
    }
    return orderedEvents.map { (_, event) -> event }
}

/**
 * Starting from runAccount's 500 ms, repeated failures give waits of 1 s, 2 s, 4 s, 8 s, 16 s,
 * then 30 s from then on; a connection that received READY and lasted at least 60 s resets the
 * wait to 1 s.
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

/**
 * Identifies one emoji on one message; it is the key of reactionCounts and the value kept per
 * reaction id.
 */
internal data class ReactionTarget(
    val messageUuid: String,
    val emojiName: String,
)

/**
 * Null unless the reaction id and user id are canonical UUIDs, the message id parses, and the
 * trimmed emoji name has 1 to 128 characters with no control characters; the parsed message uuid
 * is used, not the raw one.
 */
private fun MessageReaction.validTargetOrNull(): ReactionTarget? {
    val uuidValid = parseCanonicalMessageUuid(uuid) != null
    val userUuidValid = parseCanonicalMessageUuid(userUuid) != null
    if (!uuidValid || !userUuidValid) return null
    val messageUuid = parseCanonicalMessageUuid(messageUuid) ?: return null
    val emojiName = emojiName.trim()
        .takeIf { it.length in 1..MAX_REALTIME_REACTION_NAME_CHARS }
        ?.takeUnless { name -> name.any { it.isISOControl() } }
        ?: return null
    return ReactionTarget(messageUuid, emojiName)
}

/**
 * Checks only the reaction id and user id, so a deletion without message and emoji can still be
 * handled through the tracked reaction.
 */
internal fun DeletedMessageReaction.hasValidIdentity(): Boolean =
    parseCanonicalMessageUuid(uuid) != null &&
        parseCanonicalMessageUuid(userUuid) != null

/**
 * Unlike the created case, the message uuid and emoji name may be absent here; that gives null and
 * lets applyEvent fall back to the tracked target.
 */
private fun DeletedMessageReaction.validTargetOrNull(): ReactionTarget? {
    if (!hasValidIdentity()) return null
    val messageUuid = parseCanonicalMessageUuid(messageUuid ?: return null) ?: return null
    val emojiName = emojiName?.trim()
        ?.takeIf { it.length in 1..MAX_REALTIME_REACTION_NAME_CHARS }
        ?.takeUnless { name -> name.any { it.isISOControl() } } ?: return null
    return ReactionTarget(messageUuid, emojiName)
}

/**
 * Sort key of a message: its creation time first, then its uuid when times are equal.
 */
internal data class RepositoryMessagePosition(
    val createdAt: Instant,
    val uuid: String,
)

/**
 * Null when createdAt is not an ISO offset date-time or uuid is not a UUID; the uuid is
 * re-rendered in UUID.toString's lowercase canonical form, so string comparison is consistent.
 */
internal fun repositoryMessagePosition(message: MessageResponse): RepositoryMessagePosition? {
    val createdAt = runCatching { OffsetDateTime.parse(message.createdAt).toInstant() }.getOrNull() ?: return null
    val uuid = runCatching { UUID.fromString(message.uuid).toString() }.getOrNull() ?: return null
    return RepositoryMessagePosition(createdAt, uuid)
}

/**
 * The uuid strings decide only when the instants are equal, so two positions compare equal only
 * when both parts match.
 */
internal fun compareRepositoryMessagePositions(
    left: RepositoryMessagePosition,
    right: RepositoryMessagePosition,
): Int = left.createdAt.compareTo(right.createdAt)
    .takeIf { it != 0 }
    ?: left.uuid.compareTo(right.uuid)

/**
 * Unknown fields in server events are ignored, so extra fields don't make decoding fail.
 */
private val realtimeJson = Json { ignoreUnknownKeys = true }

private fun JsonObject.eventType(): String? = this["type"]?.jsonPrimitive?.contentOrNull

/**
 * The realtime connection of the active account: a WebSocket to the workspace server, opened when
 * an account becomes active and closed when it stops being. After the server's READY message the
 * events that were missed since the stored cursor are fetched page by page, then the live ones
 * follow; each applied event moves the cursor in [RealtimeCursorStore]. A dropped connection is
 * opened again with a growing delay, which [retryNow] cuts short. The changes go out as flows that
 * the screens read.
 */
class EventsRepository {
    /**
     * Must be set before start; the repository reaches the account, the cursor store, the HTTP
     * client and token refresh through it.
     */
    lateinit var client: WorkspaceAPIClient

    /**
     * Stays PAUSED while no account runs; runAccount moves it through CONNECTING and BACKING_OFF,
     * and the READY frame sets CONNECTED.
     */
    private val _realtimeConnectionState = MutableStateFlow(RealtimeConnectionState.PAUSED)
    val realtimeConnectionState: StateFlow<RealtimeConnectionState> = _realtimeConnectionState.asStateFlow()

    /**
     * With DROP_OLDEST, emit never suspends, so a slow collector can't stall the socket loop; it
     * loses the oldest events instead, which shows as a gap in their sequence numbers.
     */
    private val _messageProjectionEvents = MutableSharedFlow<OwnedMessageProjectionEvent>(
        extraBufferCapacity = MESSAGE_PROJECTION_EVENT_BUFFER_CAPACITY,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )

    /** New, changed, deleted and read messages, in the order they were applied. */
    val messageProjectionEvents: SharedFlow<OwnedMessageProjectionEvent> = _messageProjectionEvents.asSharedFlow()

    /**
     * With the default overflow policy, emit suspends once 8 reloads are waiting on a slow
     * collector.
     */
    private val _fullReloads = MutableSharedFlow<String>(extraBufferCapacity = 8)

    /** Owner keys whose missed events can't be fetched any more: what they show must be loaded anew. */
    val fullReloads: SharedFlow<String> = _fullReloads.asSharedFlow()

    private val _streams = MutableSharedFlow<Stream>(extraBufferCapacity = 8)

    /** Streams created or changed, from "stream.created" and "stream.updated" events. */
    val streams: SharedFlow<Stream> = _streams.asSharedFlow()

    private val _callMessages = MutableSharedFlow<MessageResponse>(extraBufferCapacity = 8)

    /** Messages from others that invite to a call on the configured call server, newest ones only. */
    val callMessages: SharedFlow<MessageResponse> = _callMessages.asSharedFlow()

    /**
     * Entries are only added or replaced by uuid, never removed.
     */
    private val _topics = MutableStateFlow<Map<String, TopicsResponseData>>(emptyMap())

    /** The latest known version of each topic that changed, by topic uuid. */
    val topics: StateFlow<Map<String, TopicsResponseData>> = _topics.asStateFlow()

    private val _reactionCounts = MutableStateFlow<Map<ReactionTarget, Int>>(emptyMap())

    /** The reaction counts that realtime events reported, newer than the loaded messages' counts. */
    internal val reactionCounts: StateFlow<Map<ReactionTarget, Int>> = _reactionCounts.asStateFlow()

    /** The call server of the active account's workspace; blank when it has none. Compose state, so the screens see it load. */
    var jitsiServerUrl: String by mutableStateOf("")
        private set

    /**
     * One counter for all accounts, so each projection event gets a larger number than any event
     * emitted before it.
     */
    private val sequence = AtomicLong()
    /**
     * CONFLATED keeps at most one pending request, so several retryNow calls during one wait end
     * it once, and trySend never fails for lack of room.
     */
    private val retryRequests = Channel<Unit>(Channel.CONFLATED)
    /**
     * Maps reaction id to target in insertion order for eviction and is guarded by synchronizing
     * on itself; it lets a deletion that carries only ids still update the right count.
     */
    private val trackedReactions = LinkedHashMap<String, ReactionTarget>()
    /**
     * The newest call message offered so far; older or equal ones are not emitted.
     */
    private var newestCallPosition: RepositoryMessagePosition? = null
    private var job: Job? = null

    /**
     * Written by setAppForeground's caller and read by retryNow from any thread, hence volatile.
     */
    @Volatile
    private var appForeground = true

    /** Follows the active account in [scope], off the main thread, until [stop]. */
    fun start(scope: CoroutineScope) {
        // A second start while the job runs is ignored.
        if (job?.isActive == true) return
        job = scope.launch(Dispatchers.Default) {
            // collectLatest cancels the running runAccount when the active account changes, and
            // that cancellation closes its socket.
            client.userViewModel.activeAccountId.collectLatest { ownerKey ->
                _realtimeConnectionState.value = RealtimeConnectionState.PAUSED
                // A null account leaves the state PAUSED with no connection.
                if (ownerKey != null) runAccount(ownerKey)
            }
        }
    }

    fun stop() {
        job?.cancel()
        job = null
        _realtimeConnectionState.value = RealtimeConnectionState.PAUSED
    }

    fun setAppForeground(foreground: Boolean) {
        appForeground = foreground
    }

    /** Ends the wait before the next connection attempt; false when there is none to end. */
    fun retryNow(): Boolean =
        shouldAcceptRealtimeReconnect(_realtimeConnectionState.value, appForeground) && retryRequests.trySend(Unit).isSuccess

    /**
     * Replaces any earlier version with the same uuid; topic events from the server also go
     * through here.
     */
    fun updateTopic(topic: TopicsResponseData) {
        _topics.update { it + (topic.uuid to topic) }
    }

    private suspend fun runAccount(ownerKey: String) {
        // Half the first delay, so the first failure waits INITIAL_REALTIME_RETRY_DELAY_MILLIS.
        var delayMillis = INITIAL_REALTIME_RETRY_DELAY_MILLIS / 2
        // Ends only by cancellation from collectLatest or stop; repeated failures never stop it.
        while (true) {
            _realtimeConnectionState.value = RealtimeConnectionState.CONNECTING
            val result = connectOnce(ownerKey)
            delayMillis = nextRealtimeRetryDelay(delayMillis, result.readyReceived, result.connectedDurationMillis)
            _realtimeConnectionState.value = RealtimeConnectionState.BACKING_OFF
            awaitRealtimeRetryOrTimeout(retryRequests, delayMillis)
        }
    }

    private suspend fun connectOnce(ownerKey: String): RealtimeConnectionResult {
        // The snapshot is checked against ownerKey, so an attempt started for an earlier account
        // doesn't connect with another account's credentials.
        val snapshot = client.userViewModel.repo.activeCredentialSnapshot()
        val baseUrl = snapshot.baseUrl
        if (snapshot.ownerKey != ownerKey || baseUrl == null) return RealtimeConnectionResult()
        // Fetched on every attempt, before the socket opens, so offerCall compares links against
        // the current call server.
        loadServerSettings(baseUrl)
        var readyReceived = false
        // Set before connecting so that a failed handshake still gives a duration; it is reset
        // once the socket opens.
        var openedAtMillis = System.currentTimeMillis()
        var closeCode: Int? = null
        try {
            client.client.webSocket(
                urlString = baseUrl.replaceFirst("http", "ws") + REALTIME_PATH,
                request = { header(HttpHeaders.Authorization, "Bearer ${snapshot.accessToken.orEmpty()}") },
            ) {
                openedAtMillis = System.currentTimeMillis()
                for (frame in incoming) {
                    // Binary and control frames, and text that is not a JSON object, are skipped.
                    val event = (frame as? Frame.Text)?.let { text ->
                        runCatching { realtimeJson.parseToJsonElement(text.readText()) as? JsonObject }.getOrNull()
                    } ?: continue
                    when (event.eventType()) {
                        "ready" -> {
                            readyReceived = true
                            _realtimeConnectionState.value = RealtimeConnectionState.CONNECTED
                            // Missing fields fall back to an empty generation and epoch 0.
                            val ready = PersistedRealtimeCursor(
                                epochGeneration = event["epoch_generation"]?.jsonPrimitive?.contentOrNull.orEmpty(),
                                epochVersion = event.eventEpochVersion() ?: 0,
                            )
                            // catchUp runs inside the frame loop, so live frames wait in incoming
                            // until it ends, and applyLiveEvent then skips those it already
                            // covered; on RETRY the socket is closed so runAccount backs off and
                            // reconnects.
                            if (catchUp(ownerKey, ready) == RealtimeCatchUpResult.RETRY) {
                                close()
                                break
                            }
                        }
                        "ping" -> send(Frame.Text(realtimeJson.encodeToString(PongMessage.serializer(), PongMessage("pong", event["ts"]?.jsonPrimitive?.contentOrNull.orEmpty()))))
                        else -> applyLiveEvent(ownerKey, event)
                    }
                }
                // Null when the connection ended without a close frame.
                closeCode = closeReason.await()?.code?.toInt()
            }
        } catch (e: CancellationException) {
            // Rethrown so that account switches and stop really end the coroutine instead of being
            // handled as a dropped connection.
            throw e
        } catch (e: Exception) {
            // An unreachable server or a dropped connection: the caller backs off.
        }
        // The server closes with NOT_AUTHENTICATED_CLOSE_CODE for an expired token: a refresh, and
        // the next attempt uses the new one.
        if (closeCode == NOT_AUTHENTICATED_CLOSE_CODE && snapshot.accessToken != null) {
            client.refreshToken(snapshot = snapshot, expectedToken = snapshot.accessToken)
        }
        return RealtimeConnectionResult(
            closeCode = closeCode,
            readyReceived = readyReceived,
            connectedDurationMillis = System.currentTimeMillis() - openedAtMillis,
        )
    }

    private suspend fun loadServerSettings(baseUrl: String) {
        // On failure the previous URL is kept.
        val result = client.performRequest<_, ServerSettingsResponseData>(ServerSettingsRequest(baseUrl))
        if (result is ApiResult.Success) jitsiServerUrl = result.value.jitsiServerUrl.orEmpty()
    }

    /**
     * Brings the account up to [ready]: nothing to do without a stored cursor or when it is
     * current; the missed events page by page when it is behind; a full reload when the server
     * can't give them (another generation, or an expired cursor).
     */
    private suspend fun catchUp(ownerKey: String, ready: PersistedRealtimeCursor): RealtimeCatchUpResult {
        val store = client.userViewModel.realtimeCursorStore
        // No stored cursor means a first connection: READY's position is stored and nothing is
        // caught up.
        var cursor = store.read(ownerKey)
        if (cursor == null) {
            store.write(ownerKey, ready)
            return RealtimeCatchUpResult.COMPLETE
        }
        // Versions of another generation can't be requested, so a changed generation goes straight
        // to a full reload.
        var result = if (cursor.epochGeneration != ready.epochGeneration) RealtimeCatchUpResult.CURSOR_EXPIRED else RealtimeCatchUpResult.COMPLETE
        // The !! holds because cursor was checked for null above, and as a var it isn't
        // smart-cast; for example, a cursor at 10 with READY at 250 fetches from 10, applies the
        // page, stores its last epoch, and repeats until 250 is reached or a page is short.
        while (result == RealtimeCatchUpResult.COMPLETE && cursor!!.epochVersion < ready.epochVersion) {
            val page = client.performRequest<_, EventsResponseData>(EventsRequest(cursor.epochGeneration, cursor.epochVersion))
            val events = when (page) {
                is ApiResult.Success -> validateAndOrderRealtimeCatchUpPage(page.value.events, cursor.epochVersion)
                is ApiResult.Error -> {
                    // A 410 status means the server no longer has events after this cursor; other
                    // errors only lead to a retry.
                    if (page.error.httpStatusCode == 410) result = RealtimeCatchUpResult.CURSOR_EXPIRED
                    null
                }
            }
            if (events == null) {
                // Invalid pages and other errors leave the cursor where it is and ask the caller
                // to reconnect.
                if (result == RealtimeCatchUpResult.COMPLETE) result = RealtimeCatchUpResult.RETRY
                break
            }
            events.forEach { applyEvent(ownerKey, it) }
            // An empty page means there is nothing up to READY, so the cursor jumps to READY's
            // version.
            cursor = if (events.isEmpty()) {
                cursor.copy(epochVersion = ready.epochVersion)
            } else {
                // The !! holds because validateAndOrderRealtimeCatchUpPage rejects pages with any
                // event lacking an epoch.
                cursor.copy(epochVersion = events.last().eventEpochVersion()!!)
            }
            // Written after each page, so a drop during catch-up resumes after the last page
            // applied.
            store.write(ownerKey, cursor)
            // A page shorter than the page size is the last one.
            if (events.size < DEFAULT_EVENTS_PAGE_SIZE) break
        }
        if (result == RealtimeCatchUpResult.CURSOR_EXPIRED) {
            // Reset to READY before the reload is announced, so the next connection doesn't ask
            // for the lost range again.
            store.write(ownerKey, ready)
            _fullReloads.emit(ownerKey)
        }
        return result
    }

    /** A live event is applied once: what the catch-up already applied is skipped. */
    private suspend fun applyLiveEvent(ownerKey: String, event: JsonObject) {
        val store = client.userViewModel.realtimeCursorStore
        // Events without an epoch are dropped, not applied.
        val epoch = event.eventEpochVersion() ?: return
        val cursor = store.read(ownerKey)
        // Skips what catch-up already applied; for example, with the cursor at 250 a queued live
        // event with epoch 249 or 250 is dropped and 251 is applied.
        if (cursor != null && epoch <= cursor.epochVersion) return
        applyEvent(ownerKey, event)
        // Without a stored cursor the event is applied but nothing is recorded.
        cursor?.let { store.write(ownerKey, it.copy(epochVersion = epoch)) }
    }

    private suspend fun applyEvent(ownerKey: String, event: JsonObject) {
        when (event.eventType()) {
            "message.created", "message.updated" -> {
                // A payload that fails to decode is dropped without notice, as in every branch
                // here.
                val message = runCatching { realtimeJson.decodeFromJsonElement(MessageEvent.serializer(), event).message }.getOrNull() ?: return
                emitProjection(ownerKey, MessageProjectionEvent.Upsert(message))
                // Only new messages are offered as calls; edits are not.
                if (event.eventType() == "message.created") offerCall(message)
            }
            "message.deleted" -> runCatching { realtimeJson.decodeFromJsonElement(DeletedObjectPayload.serializer(), event) }
                .getOrNull()?.let { emitProjection(ownerKey, MessageProjectionEvent.Deleted(it.uuid)) }
            "messages.read" -> runCatching { realtimeJson.decodeFromJsonElement(MessagesReadPayload.serializer(), event) }
                .getOrNull()?.let { emitProjection(ownerKey, MessageProjectionEvent.Read(it.messageUuids)) }
            "topic.created", "topic.updated" -> event["topic"]
                ?.let { runCatching { realtimeJson.decodeFromJsonElement(TopicsResponseData.serializer(), it) }.getOrNull() }
                ?.let(::updateTopic)
            "stream.created", "stream.updated" -> runCatching { realtimeJson.decodeFromJsonElement(StreamEvent.serializer(), event).stream }
                .getOrNull()?.let { _streams.emit(it) }
            "reaction.created" -> runCatching { realtimeJson.decodeFromJsonElement(MessageReaction.serializer(), event) }
                .getOrNull()?.let { reaction ->
                    val target = reaction.validTargetOrNull() ?: return
                    // Remembered so that a later deletion carrying only ids can still find its
                    // message and emoji.
                    trackReaction(reaction.uuid, target)
                    setReactionCount(target, event)
                }
            "reaction.deleted" -> runCatching { realtimeJson.decodeFromJsonElement(DeletedMessageReaction.serializer(), event) }
                .getOrNull()?.takeIf { it.hasValidIdentity() }?.let { reaction ->
                    val tracked = synchronized(trackedReactions) { trackedReactions.remove(reaction.uuid) }
                    // The target from the event wins; the tracked one fills in when the event
                    // lacks the message or the emoji.
                    val identity = DeletedReactionIdentity(reaction.validTargetOrNull() ?: tracked, firstDeletion = tracked != null)
                    identity.target?.let { setReactionCount(it, event) }
                }
        }
    }

    private suspend fun emitProjection(ownerKey: String, event: MessageProjectionEvent) {
        // Tagged with the owner key so collectors can tell which account each event belongs to.
        _messageProjectionEvents.emit(OwnedMessageProjectionEvent(ownerKey, sequence.incrementAndGet(), event))
    }

    /**
     * Putting an existing id again keeps its place in insertion order; past the cap, the ids
     * inserted earliest are removed first.
     */
    private fun trackReaction(reactionUuid: String, target: ReactionTarget) = synchronized(trackedReactions) {
        trackedReactions[reactionUuid] = target
        while (trackedReactions.size > MAX_TRACKED_REALTIME_REACTION_IDENTITIES) {
            trackedReactions.remove(trackedReactions.keys.first())
        }
    }

    /** The event's `count` is how many reactions of that emoji the message has now. */
    private fun setReactionCount(target: ReactionTarget, event: JsonObject) {
        // A missing, non-integer or negative count leaves the map unchanged.
        val count = event["count"]?.jsonPrimitive?.intOrNull?.takeIf { it >= 0 } ?: return
        _reactionCounts.update { counts ->
            val updated = LinkedHashMap(counts)
            updated.remove(target)
            updated[target] = count
            while (updated.size > MAX_REACTION_COUNT_OVERRIDES) updated.remove(updated.keys.first())
            updated
        }
    }

    /** Someone else's https link to the call server is a call; an older one than the last is not. */
    private suspend fun offerCall(message: MessageResponse) {
        if (message.isOwn) return
        // The whole trimmed content must be one URI; text with spaces fails to parse and is not a
        // call.
        val link = runCatching { URI(message.payload.content.trim()) }.getOrNull() ?: return
        // A blank server URL parses with a null host, so no link matches until the settings have
        // loaded.
        val server = runCatching { URI(jitsiServerUrl) }.getOrNull() ?: return
        // Hosts compare case-insensitively, while the scheme must be exactly https.
        if (link.scheme != "https" || link.host == null || !link.host.equals(server.host, ignoreCase = true)) return
        val position = repositoryMessagePosition(message) ?: return
        val newest = newestCallPosition
        // An equal position counts as already offered, so the same message delivered twice is
        // emitted once.
        if (newest != null && compareRepositoryMessagePositions(position, newest) <= 0) return
        newestCallPosition = position
        _callMessages.emit(message)
    }

    private companion object {
        const val REALTIME_PATH = "/api/workspace/v1/messenger/realtime/"
        /**
         * Close code the server sends for a rejected token; connectOnce refreshes the token when
         * it sees it.
         */
        const val NOT_AUTHENTICATED_CLOSE_CODE = 4401
    }
}
