/*
 * Holds one channel's topics in a map keyed by the channel's stream id. The map is filled by an
 * initial request and patched by topic events from the repository, and topicHeaders maps it into
 * display headers. Topic actions pass through a single gate that lets one request run at a time,
 * numbers each accepted request and publishes its outcome in lastActionResult, so a caller can
 * match the result to the id it got back.
 */
package ru.ixvomex.workspace.beta.modules.topics

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.ixvomex.workspace.beta.UserViewModel
import ru.ixvomex.workspace.beta.data.EventsRepository
import ru.ixvomex.workspace.beta.data.remote.ApiError
import ru.ixvomex.workspace.beta.data.remote.ApiResult
import ru.ixvomex.workspace.beta.data.remote.WorkspaceAPIClient
import ru.ixvomex.workspace.beta.data.remote.performRequest
import ru.ixvomex.workspace.beta.data.remote.dto.CreateTopicRequest
import ru.ixvomex.workspace.beta.data.remote.dto.RenameTopicRequest
import ru.ixvomex.workspace.beta.data.remote.dto.StreamTopicsRequest
import ru.ixvomex.workspace.beta.data.remote.dto.TopicNotificationsRequest
import ru.ixvomex.workspace.beta.data.remote.dto.TopicsResponseData
import ru.ixvomex.workspace.beta.modules.chatchannels.TopicHeader
import ru.ixvomex.workspace.beta.modules.chooseserver.QueryState

/** The topics of one channel and the actions on them. */
class TopicsViewModel(
    val client: WorkspaceAPIClient,
    val userViewModel: UserViewModel,
    val channelName: String,
    val channelStreamId: String,
    val repo: EventsRepository,
) : ViewModel() {
    /**
     * Only load and merge write this map, and both write only the channelStreamId entry.
     */
    private val _topics = MutableStateFlow<Map<String, List<TopicsResponseData>>>(emptyMap())

    /**
     * Eager sharing starts collecting in viewModelScope at construction, so headers are kept
     * current even with no subscriber; the value is an empty list until the first mapping.
     */
    val topicHeaders: StateFlow<List<TopicHeader>> =
        TopicHeadersFlow(_topics, this).stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    private val _state = MutableStateFlow<QueryState>(QueryState.Idle)
    val state: StateFlow<QueryState> = _state.asStateFlow()

    val _actionError = MutableStateFlow<String?>(null)
    val actionError: StateFlow<String?> = _actionError.asStateFlow()

    private val _actionInProgress = MutableStateFlow(false)
    val actionInProgress: StateFlow<Boolean> = _actionInProgress.asStateFlow()

    /**
     * Replaced by each finished action and null until the first one finishes.
     */
    private val _lastActionResult = MutableStateFlow<TopicActionResult?>(null)
    internal val lastActionResult: StateFlow<TopicActionResult?> = _lastActionResult.asStateFlow()

    private val _currentTopicName = MutableStateFlow("")
    /**
     * incrementAndGet starts from zero, so the first accepted action gets id 1 and each later one
     * gets the next number.
     */
    private val requestIds = AtomicLong()

    init {
        viewModelScope.launch {
            // Collection starts before load, so events that arrive during the first request are
            // merged. A successful load then replaces the whole map, including anything merged
            // before it.
            repo.topics.collect { changed -> changed.values.filter { it.streamUuid == channelStreamId }.forEach(::merge) }
        }
        load()
    }

    private fun load() {
        // The state is set synchronously, so the UI shows Loading before the request coroutine
        // starts.
        _state.value = QueryState.Loading
        viewModelScope.launch {
            when (val result = client.performRequest(StreamTopicsRequest(channelStreamId))) {
                is ApiResult.Success -> {
                    _topics.value = mapOf(channelStreamId to result.value)
                    _state.value = QueryState.Success
                }
                is ApiResult.Error -> _state.value = QueryState.Error(result.error.message ?: "Не удалось загрузить топики")
            }
        }
    }

    private fun merge(topic: TopicsResponseData) {
        // update re-applies the lambda if the value changed meanwhile, so concurrent merges don't
        // overwrite each other.
        _topics.update { map ->
            val list = map[channelStreamId].orEmpty()
            // An existing uuid is replaced in place, and a new one is appended. For example, [A,
            // B] with an event for B gives [A, B'], and with an event for C gives [A, B, C];
            // display order is decided later, when headers are built.
            val merged = if (list.any { it.uuid == topic.uuid }) list.map { if (it.uuid == topic.uuid) topic else it } else list + topic
            map + (channelStreamId to merged)
        }
    }

    /**
     * Goes through Loading again and, on success, replaces the topics wholesale.
     */
    fun retry() = load()

    fun clearActionError() {
        _actionError.value = null
    }

    fun setCurrentTopicName(name: String) {
        _currentTopicName.value = name
    }

    /**
     * Reads the current snapshot, so it returns null before the first load or for a uuid not in
     * the channel.
     */
    fun topic(uuid: String): TopicsResponseData? = _topics.value[channelStreamId]?.firstOrNull { it.uuid == uuid }

    // Each action returns its request id, or null while another action runs.
    private fun action(kind: String, topicUuid: String?, call: suspend () -> ApiResult<TopicsResponseData, ApiError>): Long? {
        // A call while the flag is set starts nothing. The flag is cleared only at the end of the
        // launched coroutine, so actions run strictly one after another.
        if (_actionInProgress.value) return null
        _actionInProgress.value = true
        val id = requestIds.incrementAndGet()
        viewModelScope.launch {
            var created: String? = null
            // The wrapper records the uuid returned by a successful call; for a create, where
            // topicUuid is null, this is the only uuid known.
            val success = updateTopic { call().also { created = (it as? ApiResult.Success)?.value?.uuid } }
            // For example, if createTopic returned id 3, the result carries id 3, kind CREATE, and
            // the new topic's uuid, or null if the call failed.
            _lastActionResult.value = TopicActionResult(id, kind, topicUuid ?: created, success)
            // The flag is cleared after the result is published, so a watcher of lastActionResult
            // never sees a new action being refused once the result is out.
            _actionInProgress.value = false
        }
        return id
    }

    /**
     * Create has no topic yet, so the result's uuid comes from the response.
     */
    fun createTopic(name: String): Long? =
        action(TopicActionKind.CREATE, null) { client.performRequest(CreateTopicRequest(name, channelStreamId)) }

    fun renameTopic(topic: TopicsResponseData, name: String): Long? =
        action(TopicActionKind.RENAME, topic.uuid) { client.performRequest(RenameTopicRequest(topic.uuid, name)) }

    fun markTopicRead(topic: TopicsResponseData): Long? =
        action(TopicActionKind.MARK_READ, topic.uuid) { MarkTopicReadCall(this, topic)() }

    fun toggleTopicDone(topic: TopicsResponseData): Long? =
        action(TopicActionKind.TOGGLE_DONE, topic.uuid) { ToggleTopicDoneCall(this, topic)() }

    fun setTopicNotificationMode(topic: TopicsResponseData, mode: String): Long? =
        action(TopicActionKind.NOTIFICATIONS, topic.uuid) { client.performRequest(TopicNotificationsRequest(topic.uuid, mode)) }
}
