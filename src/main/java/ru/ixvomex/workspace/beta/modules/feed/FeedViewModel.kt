package ru.ixvomex.workspace.beta.modules.feed

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.time.Instant
import java.time.OffsetDateTime
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import ru.ixvomex.workspace.beta.UserViewModel
import ru.ixvomex.workspace.beta.data.EventsRepository
import ru.ixvomex.workspace.beta.data.MessageProjectionEvent
import ru.ixvomex.workspace.beta.data.WorkspaceTimelineSnapshot
import ru.ixvomex.workspace.beta.data.remote.ApiResult
import ru.ixvomex.workspace.beta.data.remote.WorkspaceAPIClient
import ru.ixvomex.workspace.beta.data.remote.dto.MessageResponse
import ru.ixvomex.workspace.beta.data.remote.dto.MessageTimelinePage
import ru.ixvomex.workspace.beta.data.remote.dto.MessageTimelineRequest
import ru.ixvomex.workspace.beta.data.remote.performRequest

private const val FEED_PAGE_SIZE = 50
private const val MAX_REALTIME_JOURNAL_EVENTS = 256
private const val REALTIME_CACHE_WRITE_DEBOUNCE_MILLIS = 500L
private const val REALTIME_OVERFLOW_OLDER_ERROR =
    "\u041b\u0435\u043d\u0442\u0430 \u0438\u0437\u043c\u0435\u043d\u0438\u043b\u0430\u0441\u044c \u0441\u043b\u0438\u0448\u043a\u043e\u043c \u0431\u044b\u0441\u0442\u0440\u043e; \u043f\u043e\u0432\u0442\u043e\u0440\u0438\u0442\u0435 \u0437\u0430\u0433\u0440\u0443\u0437\u043a\u0443"
private const val REALTIME_OVERFLOW_REFRESH_ERROR =
    "\u041b\u0435\u043d\u0442\u0430 \u0438\u0437\u043c\u0435\u043d\u0438\u043b\u0430\u0441\u044c \u0441\u043b\u0438\u0448\u043a\u043e\u043c \u0431\u044b\u0441\u0442\u0440\u043e; \u043f\u043e\u0432\u0442\u043e\u0440\u0438\u0442\u0435 \u043e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u0435"

// Appends the detail to the summary with control characters blanked out and length capped.
private fun feedError(summary: String, detail: String?): String {
    // Control characters become spaces before trimming, so a detail made only of them counts as
    // blank and adds nothing.
    val cleanDetail = detail
        ?.replace(Regex("[\\u0000-\\u001F\\u007F]"), " ")
        ?.trim()
        ?.takeIf(String::isNotBlank)
        ?.take(160)
    return if (cleanDetail == null) summary else "$summary: $cleanDetail"
}

private fun createdAtOf(message: MessageResponse): Instant =
    runCatching { OffsetDateTime.parse(message.createdAt).toInstant() }.getOrDefault(Instant.MIN)

/**
 * The timeline after one realtime change: an upsert replaces a shown message, and adds a new one
 * in time order when it belongs to the timeline (any message in the feed, the stream's own in a
 * stream) and is not older than the loaded pages; a delete removes it; a read marks messages read.
 * Starred, pinned and mentions take no new messages: an event does not tell whether they belong.
 */
internal fun FeedProjection.applying(
    event: MessageProjectionEvent,
    kind: MessageTimelineKind,
    streamUuid: String?,
): FeedProjection = when (event) {
    is MessageProjectionEvent.Upsert -> {
        val message = event.message
        val belongs = kind == MessageTimelineKind.FEED || (kind == MessageTimelineKind.STREAM && message.streamUuid == streamUuid)
        val beforeLoaded = nextPageMarker != null && messages.isNotEmpty() && createdAtOf(message) < createdAtOf(messages.first())
        when {
            messages.any { it.uuid == message.uuid } -> copy(messages = messages.map { if (it.uuid == message.uuid) message else it })
            belongs && !beforeLoaded -> copy(messages = (messages + message).sortedBy(::createdAtOf))
            else -> this
        }
    }
    is MessageProjectionEvent.Deleted -> copy(messages = messages.filterNot { it.uuid == event.messageUuid })
    is MessageProjectionEvent.Read -> copy(messages = messages.map { if (it.uuid in event.messageUuids) it.copy(read = true) else it })
}

/**
 * One message timeline of the active account, in pages of [FEED_PAGE_SIZE]: it starts from the
 * offline cache (feed and starred), loads the newest page, loads older pages on demand and follows
 * realtime upserts, deletes and reads. Events that come while a page loads are kept in a journal
 * and replayed onto the page; when more come than the journal holds, the load fails and asks for
 * a retry.
 */
class FeedViewModel(
    private val client: WorkspaceAPIClient,
    private val userViewModel: UserViewModel,
    private val repository: EventsRepository,
    private val timelineKind: MessageTimelineKind,
    private val streamUuid: String? = null,
) : ViewModel() {
    private val _uiState = MutableStateFlow(FeedUiState(loading = true))
    val uiState: StateFlow<FeedUiState> = _uiState.asStateFlow()

    private val lock = Any()
    private var ownerKey: String? = null
    private var lastSequence = 0L
    private var journal: MutableList<SequencedMessageProjectionEvent>? = null
    private var journalOverflowed = false
    private var retryOlder = false
    private var loadJob: Job? = null
    private var cacheWrite: Job? = null

    init {
        viewModelScope.launch { repository.messageProjectionEvents.collect(FeedRealtimeCollector(this@FeedViewModel)) }
        viewModelScope.launch { repository.fullReloads.collect { if (it == ownerKey) refresh() } }
        loadJob = viewModelScope.launch {
            val owner = userViewModel.repo.activeCredentialSnapshot().ownerKey
            synchronized(lock) { ownerKey = owner }
            val cacheKind = timelineKind.cacheKind()
            if (owner != null && cacheKind != null) {
                runCatching { userViewModel.workspaceSnapshotStore.readTimeline(owner, cacheKind) }.getOrNull()?.let { cached ->
                    synchronized(lock) {
                        if (_uiState.value.messages.isEmpty()) {
                            _uiState.value = _uiState.value.copy(messages = cached.messages, nextPageMarker = cached.nextPageMarker)
                        }
                    }
                }
            }
            load(older = false)
        }
    }

    /** Loads the newest page again, replacing what is shown. */
    fun refresh() {
        loadJob?.cancel()
        loadJob = viewModelScope.launch { load(older = false) }
    }

    /** Loads the page before the oldest shown message; nothing when there is none or one loads. */
    fun loadOlder() {
        val state = _uiState.value
        if (!state.hasMore || state.loading || state.loadingOlder) return
        loadJob = viewModelScope.launch { load(older = true) }
    }

    /** Repeats the load that failed last. */
    fun retry() {
        if (retryOlder) loadOlder() else refresh()
    }

    fun applyRealtimeEvent(ownerKey: String?, sequence: Long, event: MessageProjectionEvent) {
        synchronized(lock) {
            if (ownerKey == null || ownerKey != this.ownerKey || sequence <= lastSequence) return
            lastSequence = sequence
            journal?.let { entries ->
                if (entries.size < MAX_REALTIME_JOURNAL_EVENTS) entries += SequencedMessageProjectionEvent(sequence, event) else journalOverflowed = true
            }
            val state = _uiState.value
            val shown = FeedProjection(state.messages, state.nextPageMarker)
            val projected = shown.applying(event, timelineKind, streamUuid)
            if (projected == shown) return
            _uiState.value = state.copy(messages = projected.messages)
        }
        scheduleCacheWrite(REALTIME_CACHE_WRITE_DEBOUNCE_MILLIS)
    }

    private suspend fun load(older: Boolean) {
        val marker = synchronized(lock) {
            val state = _uiState.value
            if (older && (state.loading || state.loadingOlder)) return
            val marker = if (older) state.nextPageMarker ?: return else null
            journal = mutableListOf()
            journalOverflowed = false
            _uiState.value = if (older) state.copy(loadingOlder = true, error = null) else state.copy(loading = true, error = null)
            marker
        }
        val request = MessageTimelineRequest(timelineKind.wireValue, streamUuid, FEED_PAGE_SIZE, marker)
        val page = when (val result = client.performRequest(request)) {
            is ApiResult.Success -> validatePage(result.value, marker)
            is ApiResult.Error -> FeedPageValidation(
                emptyList(),
                null,
                feedError(if (older) "Не удалось загрузить предыдущие сообщения" else "Не удалось загрузить ленту", result.error.message),
            )
        }
        synchronized(lock) {
            val events = journal.orEmpty()
            val error = page.error ?: when {
                !journalOverflowed -> null
                older -> REALTIME_OVERFLOW_OLDER_ERROR
                else -> REALTIME_OVERFLOW_REFRESH_ERROR
            }
            journal = null
            val state = _uiState.value
            if (error != null) {
                retryOlder = older
                _uiState.value = state.copy(loading = false, loadingOlder = false, error = error)
                return
            }
            val pageUuids = page.messages.map { it.uuid }.toSet()
            val base = if (older) {
                FeedProjection(page.messages + state.messages.filterNot { it.uuid in pageUuids }, page.nextPageMarker)
            } else {
                FeedProjection(page.messages, page.nextPageMarker)
            }
            val projected = events.fold(base) { projection, entry -> projection.applying(entry.event, timelineKind, streamUuid) }
            _uiState.value = FeedUiState(messages = projected.messages, nextPageMarker = projected.nextPageMarker)
        }
        scheduleCacheWrite(0L)
    }

    /** A page that names messages of another stream, or the marker it was asked with, is refused. */
    private fun validatePage(page: MessageTimelinePage, requestedMarker: String?): FeedPageValidation {
        val foreign = page.messages.firstOrNull { timelineKind == MessageTimelineKind.STREAM && it.streamUuid != streamUuid }
        return when {
            foreign != null -> FeedPageValidation(emptyList(), null, feedError("Сервер вернул сообщение другого чата", foreign.uuid))
            page.nextPageMarker != null && page.nextPageMarker == requestedMarker ->
                FeedPageValidation(emptyList(), null, feedError("Сервер вернул ту же страницу", page.nextPageMarker))
            else -> FeedPageValidation(page.messages.distinctBy { it.uuid }, page.nextPageMarker)
        }
    }

    /** Writes the shown timeline to the offline cache after [delayMillis]; a newer write replaces a waiting one. */
    private fun scheduleCacheWrite(delayMillis: Long) {
        val owner = ownerKey ?: return
        val cacheKind = timelineKind.cacheKind() ?: return
        cacheWrite?.cancel()
        cacheWrite = viewModelScope.launch(Dispatchers.IO) {
            if (delayMillis > 0) delay(delayMillis)
            val state = _uiState.value
            runCatching {
                userViewModel.workspaceSnapshotStore.writeTimeline(owner, cacheKind, WorkspaceTimelineSnapshot(state.messages, state.nextPageMarker))
            }
        }
    }
}
