/*
 * Holds the messenger catalog of the active account as StateFlows and derives the chat list,
 * unread counts, member counts and direct-chat peers from them. The init block reloads on each
 * account change and keeps state current from realtime events. `loadCatalog` applies the offline
 * snapshot, loads everything in parallel, then fetches topics per stream and writes the snapshot
 * back. Topic and folder actions run in `viewModelScope` and report through
 * `lastCatalogActionResult` under ids from one counter. `ownerKey` ties the state to one account,
 * so events and late loads for another account are dropped.
 */
package ru.ixvomex.workspace.beta.modules.chatchannels

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.ixvomex.workspace.beta.ChatFlow
import ru.ixvomex.workspace.beta.UserViewModel
import ru.ixvomex.workspace.beta.data.ChatListDensity
import ru.ixvomex.workspace.beta.data.ConversationStateStore
import ru.ixvomex.workspace.beta.data.EventsRepository
import ru.ixvomex.workspace.beta.data.MessageProjectionEvent
import ru.ixvomex.workspace.beta.data.WorkspaceSnapshot
import ru.ixvomex.workspace.beta.data.navigation.WorkspaceDeepLink
import ru.ixvomex.workspace.beta.data.navigation.WorkspaceDeepLinkTarget
import ru.ixvomex.workspace.beta.data.push.PushNavigationRequest
import ru.ixvomex.workspace.beta.data.remote.ApiError
import ru.ixvomex.workspace.beta.data.remote.ApiResult
import ru.ixvomex.workspace.beta.data.remote.WorkspaceAPIClient
import ru.ixvomex.workspace.beta.data.remote.performRequest
import ru.ixvomex.workspace.beta.data.remote.dto.AddFolderItemRequest
import ru.ixvomex.workspace.beta.data.remote.dto.AddFolderRequest
import ru.ixvomex.workspace.beta.data.remote.dto.AddFolderResponseData
import ru.ixvomex.workspace.beta.data.remote.dto.AddStreamMembersRequest
import ru.ixvomex.workspace.beta.data.remote.dto.AddStreamRequest
import ru.ixvomex.workspace.beta.data.remote.dto.CreateTopicRequest
import ru.ixvomex.workspace.beta.data.remote.dto.DeleteFolderItemRequest
import ru.ixvomex.workspace.beta.data.remote.dto.DeleteFolderRequest
import ru.ixvomex.workspace.beta.data.remote.dto.FolderItemResponseData
import ru.ixvomex.workspace.beta.data.remote.dto.FolderItemsRequest
import ru.ixvomex.workspace.beta.data.remote.dto.FolderResponseData
import ru.ixvomex.workspace.beta.data.remote.dto.FoldersRequest
import ru.ixvomex.workspace.beta.data.remote.dto.MessageResponse
import ru.ixvomex.workspace.beta.data.remote.dto.MessageSortDirection
import ru.ixvomex.workspace.beta.data.remote.dto.MessagesRequest
import ru.ixvomex.workspace.beta.data.remote.dto.PinFolderItemRequest
import ru.ixvomex.workspace.beta.data.remote.dto.RenameTopicRequest
import ru.ixvomex.workspace.beta.data.remote.dto.ServerSettingsRequest
import ru.ixvomex.workspace.beta.data.remote.dto.ServerSettingsResponseData
import ru.ixvomex.workspace.beta.data.remote.dto.Stream
import ru.ixvomex.workspace.beta.data.remote.dto.StreamBindingResponseData
import ru.ixvomex.workspace.beta.data.remote.dto.StreamBindingsRequest
import ru.ixvomex.workspace.beta.data.remote.dto.StreamTopicsRequest
import ru.ixvomex.workspace.beta.data.remote.dto.StreamsRequest
import ru.ixvomex.workspace.beta.data.remote.dto.TopicNotificationsRequest
import ru.ixvomex.workspace.beta.data.remote.dto.TopicsResponseData
import ru.ixvomex.workspace.beta.data.remote.dto.UnpinFolderItemRequest
import ru.ixvomex.workspace.beta.data.remote.dto.UpdateFolderRequest
import ru.ixvomex.workspace.beta.data.remote.dto.UserResponseData
import ru.ixvomex.workspace.beta.data.remote.dto.UsersRequest
import ru.ixvomex.workspace.beta.modules.chooseserver.QueryState
import java.util.concurrent.atomic.AtomicLong

/** A direct chat with one user; such chats open their conversation instead of the topic panel. */
fun isDirectProviderChat(stream: Stream): Boolean = stream.isDirect

/**
 * The default topic first, then open topics before done ones, each group newest message first.
 */
fun orderTopicsForDisplay(topics: List<TopicsResponseData>): List<TopicsResponseData> =
    topics.sortedWith(
        compareByDescending<TopicsResponseData> { it.isDefault }
            .thenBy { it.isDone }
            .thenByDescending { it.lastMessage?.createdAt.orEmpty() }
    )

/** Where a deep link leads: a conversation, or the topic list of a channel. */
sealed interface ResolvedDeepLinkDestination {
    // Used for direct chats and for topic or message targets; `resolveIn` returns `TopicList` only
    // for a stream target that is not a direct chat.
    data class Dialog(val route: ChatFlow.ChatDialog) : ResolvedDeepLinkDestination
    data class TopicList(val route: ChatFlow.ChatTopic) : ResolvedDeepLinkDestination
}

/**
 * The messenger catalog of the active account: streams, their topics, users, folders and stream
 * bindings. It starts from the offline snapshot, loads from the server, follows realtime events
 * and writes the snapshot back after each load.
 */
class ChatViewModel(
    val client: WorkspaceAPIClient,
    val userViewModel: UserViewModel,
    private val eventsRepository: EventsRepository,
    private val conversationStateStore: ConversationStateStore,
) : ViewModel() {
    /**
     * Only `loadCatalog` sets this: `Loading` at each load, then `Success`, or `Error` when the
     * stream request fails.
     */
    private val _queryState = MutableStateFlow<QueryState>(QueryState.Idle)
    val queryState: StateFlow<QueryState> = _queryState.asStateFlow()

    /**
     * Holds every stream the server returned, archived and unjoined ones included;
     * `subscribedStreams` narrows it to the chat list. Event collectors and `addStream` replace or
     * append entries by uuid, and a load replaces the whole list.
     */
    private val _streams = MutableStateFlow<List<Stream>>(emptyList())
    val streams: StateFlow<List<Stream>> = _streams.asStateFlow()

    /**
     * Keyed by stream uuid. `fetchTopics` and `mergeTopic` keep each list in
     * `orderTopicsForDisplay` order; a snapshot is applied as stored.
     */
    private val _streamTopics = MutableStateFlow<Map<String, List<TopicsResponseData>>>(emptyMap())
    val streamTopics: StateFlow<Map<String, List<TopicsResponseData>>> = _streamTopics.asStateFlow()

    private val _users = MutableStateFlow<List<UserResponseData>>(emptyList())
    val users: StateFlow<List<UserResponseData>> = _users.asStateFlow()

    /**
     * Taken from the snapshot and from loads; `refreshFolders` reloads it after every folder
     * action.
     */
    private val _folders = MutableStateFlow<List<FolderResponseData>>(emptyList())
    val folders: StateFlow<List<FolderResponseData>> = _folders.asStateFlow()

    /**
     * Not part of the snapshot: `applySnapshot` leaves it alone and `writeSnapshot` does not store
     * it. Only server responses fill it, so a folder shows no chats until `FolderItemsRequest`
     * succeeds.
     */
    private val _folderItems = MutableStateFlow<List<FolderItemResponseData>>(emptyList())
    val folderItems: StateFlow<List<FolderItemResponseData>> = _folderItems.asStateFlow()

    /**
     * Each binding ties a user uuid to a stream uuid. It drives membership (`subscribedStreams`),
     * `memberCounts`, `directChatPeers` and the lookup for an existing direct chat.
     */
    private val _streamBindings = MutableStateFlow<List<StreamBindingResponseData>>(emptyList())
    val streamBindings: StateFlow<List<StreamBindingResponseData>> = _streamBindings.asStateFlow()

    /**
     * Set only by `loadServerSettings`; a failed request keeps the previous value.
     */
    private val _serverSettings = MutableStateFlow<ServerSettingsResponseData?>(null)
    val serverSettings: StateFlow<ServerSettingsResponseData?> = _serverSettings.asStateFlow()

    /**
     * `loadCatalog` clears it when the account owner changes.
     */
    private val _selectedChat = MutableStateFlow<Stream?>(null)
    val selectedChat: StateFlow<Stream?> = _selectedChat.asStateFlow()

    /**
     * Cleared on owner change and by `deleteFolder`. `refreshFolders` swaps it for the freshly
     * loaded folder with the same uuid, or null when that folder is gone.
     */
    private val _selectedFolder = MutableStateFlow<FolderResponseData?>(null)
    val selectedFolder: StateFlow<FolderResponseData?> = _selectedFolder.asStateFlow()

    /** The chats picked for a new folder. */
    private val _chatsToAdd = MutableStateFlow<Set<String>>(emptySet())
    /**
     * Holds stream uuids, toggled by `onChatToAddChange`; `createFolder` empties it before its
     * request runs.
     */
    val chatsToAdd: StateFlow<Set<String>> = _chatsToAdd.asStateFlow()

    private val _actionError = MutableStateFlow<String?>(null)
    /**
     * Holds the last error text for the UI until `clearActionError`. `folderAction` writes its
     * generic text only when no message is pending, so a more specific one stays.
     */
    val actionError: StateFlow<String?> = _actionError.asStateFlow()

    private val _topicActionBusy = MutableStateFlow(false)
    /**
     * True from the start of a topic action until its coroutine finishes. `topicAction` returns
     * null instead of launching while it is set, so topic actions run one at a time.
     */
    val topicActionBusy: StateFlow<Boolean> = _topicActionBusy.asStateFlow()

    private val _lastCatalogActionResult = MutableStateFlow<CatalogActionResult?>(null)
    /**
     * Keeps only the most recent finished action. The UI matches its id against the id returned
     * when the action started.
     */
    val lastCatalogActionResult: StateFlow<CatalogActionResult?> = _lastCatalogActionResult.asStateFlow()

    val baseUrl: StateFlow<String?> = userViewModel.baseUrl

    /**
     * The initial value is read synchronously, so the flow holds the current density before the
     * mapped flow emits.
     */
    val chatListDensity: StateFlow<ChatListDensity> = userViewModel.uiPreferences
        .map { it.chatListDensity }
        .stateIn(viewModelScope, SharingStarted.Eagerly, userViewModel.uiPreferences.value.chatListDensity)

    /** The streams the own user is bound to: the chat list. Other visible streams can be joined. */
    val subscribedStreams: StateFlow<List<Stream>> = combine(_streams, _streamBindings, userViewModel.userId) { streams, bindings, userId ->
        val own = bindings.filter { it.userUuid == userId }.map { it.streamUuid }.toSet()
        // Example: with bindings (own user, A) and (own user, B), where B is archived, and a
        // stream C with no own binding, the list is [A], in the order of `_streams`.
        streams.filter { !it.isArchived && it.uuid in own }
    }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /** The chat list under the selected folder, its pinned chats first. */
    val visibleStreams: StateFlow<List<Stream>> = combine(subscribedStreams, _selectedFolder, _folderItems) { streams, folder, items ->
        if (folder == null) {
            // No folder selected means the whole chat list.
            streams
        } else {
            // `associateBy` keeps the last item when a folder holds the same stream twice.
            val inFolder = items.filter { it.folderUuid == folder.uuid }.associateBy { it.streamUuid }
            // The sort is stable, so pinned chats lead and each group keeps chat-list order.
            // Example: streams [A, B, C], folder items C pinned and A unpinned, B absent → [C, A].
            streams.filter { it.uuid in inFolder }.sortedByDescending { inFolder[it.uuid]?.isPinned == true }
        }
    }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /** Unread messages of each stream: the sum over its topics. */
    val unreadCounts: StateFlow<Map<String, Int>> = _streamTopics
        .map { topics -> topics.mapValues { (_, list) -> list.sumOf { it.unreadCount } }.filterValues { it > 0 } }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyMap())

    /** Streams with unread messages; the list marks them. */
    val unreadMentionStreamUuids: StateFlow<Set<String>> = unreadCounts
        .map { it.keys }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptySet())

    /** Members of each stream, for the channel browser. */
    val memberCounts: StateFlow<Map<String, Int>> = _streamBindings
        .map { bindings -> bindings.groupBy { it.streamUuid }.mapValues { it.value.size } }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyMap())

    /** The other member of each direct chat, by stream: the chat shows their name and avatar. */
    val directChatPeers: StateFlow<Map<String, UserResponseData>> = combine(_streams, _streamBindings, _users, userViewModel.userId) { streams, bindings, users, userId ->
        streams.filter(::isDirectProviderChat).mapNotNull { stream ->
            val peer = bindings.firstOrNull { it.streamUuid == stream.uuid && it.userUuid != userId }?.userUuid
            users.firstOrNull { it.uuid == peer }?.let { stream.uuid to it }
        }.toMap()
    }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyMap())

    /**
     * One counter serves both topic and folder actions, so ids are unique across them and start at
     * 1.
     */
    private val requestIds = AtomicLong()
    /**
     * The account the current state belongs to. `loadCatalog` sets it; full reloads and message
     * projection events are ignored unless their key matches it.
     */
    private var ownerKey: String? = null

    init {
        // Five collectors run for the life of the ViewModel: account changes, full reloads, topic
        // changes, stream changes and message projections.
        viewModelScope.launch {
            // `collectLatest` cancels an unfinished load when the account changes again. A null
            // account leaves the current state as it is.
            userViewModel.activeAccountId.collectLatest { accountId ->
                if (accountId != null) loadCatalog(fromSnapshot = true)
            }
        }
        // A server-requested reload skips the snapshot because the state is already shown.
        viewModelScope.launch { eventsRepository.fullReloads.collect { if (it == ownerKey) loadCatalog(fromSnapshot = false) } }
        // Each emission maps changed topics; every one is merged into its stream's list and
        // re-sorted.
        viewModelScope.launch { eventsRepository.topics.collect { changed -> changed.values.forEach(::mergeTopic) } }
        viewModelScope.launch {
            // Replaces the stream with the same uuid or appends a new one. Bindings are reloaded
            // because membership may have changed, then the stream's topics.
            eventsRepository.streams.collect { stream ->
                _streams.update { list -> if (list.any { it.uuid == stream.uuid }) list.map { if (it.uuid == stream.uuid) stream else it } else list + stream }
                refreshBindings()
                loadTopics(stream)
            }
        }
        viewModelScope.launch {
            // Events for another account are dropped before any state changes.
            eventsRepository.messageProjectionEvents.collect { owned ->
                if (owned.ownerKey != ownerKey) return@collect
                when (val event = owned.event) {
                    is MessageProjectionEvent.Upsert -> {
                        // Puts the new message on its stream, then reloads that stream's topics,
                        // so unread counts and topic order come from the server.
                        _streams.update { list -> list.map { if (it.uuid == event.message.streamUuid) it.copy(lastMessage = event.message) else it } }
                        // Read and Deleted events reload topics for every stream, one request per
                        // stream, one after another.
                        _streams.value.firstOrNull { it.uuid == event.message.streamUuid }?.let { loadTopics(it) }
                    }
                    is MessageProjectionEvent.Read, is MessageProjectionEvent.Deleted -> _streams.value.forEach { loadTopics(it) }
                }
            }
        }
    }

    /** Loads the catalog again after a failure. */
    fun retry() {
        // Goes straight to the server: no snapshot is applied.
        viewModelScope.launch { loadCatalog(fromSnapshot = false) }
    }

    /**
     * Shows the snapshot first when asked (offline start), then loads everything; the query fails
     * only when the streams can't be loaded.
     */
    private suspend fun loadCatalog(fromSnapshot: Boolean) {
        // Without an owner key the load stops before touching any state, and `queryState` stays as
        // it was.
        val owner = client.userViewModel.repo.activeCredentialSnapshot().ownerKey ?: return
        // On an account switch only the selections are cleared; the other flows keep the previous
        // account's data until the snapshot or the load replaces them.
        if (owner != ownerKey) {
            ownerKey = owner
            _selectedChat.value = null
            _selectedFolder.value = null
        }
        if (fromSnapshot) {
            // A failed snapshot read is ignored and the load goes on from the server alone.
            runCatching { userViewModel.workspaceSnapshotStore.read(owner) }.getOrNull()?.let(::applySnapshot)
        }
        _queryState.value = QueryState.Loading
        // The five requests run at once inside `coroutineScope`, which returns when all are done.
        // Each of the four secondary results replaces its flow only on success, so a failure keeps
        // the snapshot or earlier value.
        val loaded = coroutineScope {
            val streams = async { client.performRequest(StreamsRequest()) }
            val users = async { client.performRequest(UsersRequest()) }
            val folders = async { client.performRequest(FoldersRequest()) }
            val items = async { client.performRequest(FolderItemsRequest()) }
            val bindings = async { client.performRequest(StreamBindingsRequest()) }
            (users.await() as? ApiResult.Success)?.let { _users.value = it.value }
            (folders.await() as? ApiResult.Success)?.let { _folders.value = it.value }
            (items.await() as? ApiResult.Success)?.let { _folderItems.value = it.value }
            (bindings.await() as? ApiResult.Success)?.let { _streamBindings.value = it.value }
            // Only the streams result decides whether the load succeeds.
            streams.await()
        }
        // If the account changed during the requests, the streams result is dropped so it can't
        // overwrite the new account's state.
        if (owner != ownerKey) return
        when (loaded) {
            is ApiResult.Success -> {
                // Streams are published before their topics, so the chat list shows at once and
                // unread counts fill in as topic requests finish.
                _streams.value = loaded.value
                // Topic requests run in parallel, one per stream, and a failed one just keeps that
                // stream's old list. `Success` is set and the snapshot written only after all of
                // them finish.
                coroutineScope { loaded.value.map { async { fetchTopics(it) } }.forEach { it.await() } }
                _queryState.value = QueryState.Success
                writeSnapshot(owner)
            }
            is ApiResult.Error -> _queryState.value = QueryState.Error(loaded.error.message ?: "Не удалось загрузить чаты")
        }
    }

    /**
     * Server settings and folder items are not in the snapshot and keep their current values.
     */
    private fun applySnapshot(snapshot: WorkspaceSnapshot) {
        _streams.value = snapshot.streams
        _streamTopics.value = snapshot.topicsByStream
        _folders.value = snapshot.folders
        _users.value = snapshot.users
        _streamBindings.value = snapshot.streamBindings
    }

    /**
     * `update` copies the previous snapshot and keeps its other fields. A write failure is
     * swallowed, so the load still counts as successful.
     */
    private suspend fun writeSnapshot(owner: String) {
        val store = userViewModel.workspaceSnapshotStore
        runCatching {
            store.update(owner) { previous ->
                previous.copy(
                    streams = _streams.value,
                    topicsByStream = _streamTopics.value,
                    folders = _folders.value,
                    users = _users.value,
                    streamBindings = _streamBindings.value,
                )
            }
        }
    }

    /**
     * The stream's list is replaced only on success, and other streams' entries are kept. The
     * return value reports whether the request succeeded.
     */
    private suspend fun fetchTopics(stream: Stream): Boolean {
        val result = client.performRequest(StreamTopicsRequest(stream.uuid))
        if (result is ApiResult.Success) _streamTopics.update { it + (stream.uuid to orderTopicsForDisplay(result.value)) }
        return result is ApiResult.Success
    }

    /**
     * A failed request keeps the current bindings.
     */
    private suspend fun refreshBindings() {
        (client.performRequest(StreamBindingsRequest()) as? ApiResult.Success)?.let { _streamBindings.value = it.value }
    }

    /**
     * Replaces the topic with the same uuid, or appends it to its stream's list, creating the list
     * for a stream with none yet.
     */
    private fun mergeTopic(topic: TopicsResponseData) {
        _streamTopics.update { map ->
            val list = map[topic.streamUuid].orEmpty()
            val merged = if (list.any { it.uuid == topic.uuid }) list.map { if (it.uuid == topic.uuid) topic else it } else list + topic
            // Example: a list [T1 default, T2 done] plus a new open T3 becomes [T1, T3, T2] after
            // sorting. `orderTopicsForDisplay` compares `createdAt` as text, and a topic with no
            // last message sorts as an empty string, last within its group.
            map + (topic.streamUuid to orderTopicsForDisplay(merged))
        }
    }

    suspend fun loadServerSettings() {
        // Needs the active account's base URL; without one nothing is requested. A failed request
        // keeps the previous settings.
        val baseUrl = client.userViewModel.repo.activeCredentialSnapshot().baseUrl ?: return
        (client.performRequest(ServerSettingsRequest(baseUrl)) as? ApiResult.Success)?.let { _serverSettings.value = it.value }
    }

    /**
     * Public entry that discards the success flag of `fetchTopics`.
     */
    suspend fun loadTopics(stream: Stream) {
        fetchTopics(stream)
    }

    fun updateSelectedChat(stream: Stream) {
        _selectedChat.value = stream
    }

    fun clearSelectedChat() {
        _selectedChat.value = null
    }

    /** Whether the row shows the channel name above the last topic: channels do, direct chats don't. */
    fun stacksStreamHeader(stream: Stream): Boolean = !isDirectProviderChat(stream)

    fun reportActionError(message: String) {
        _actionError.value = message
    }

    fun clearActionError() {
        _actionError.value = null
    }

    // --- topic actions: each returns its request id, or null while another action runs ---

    private fun topicAction(
        kind: String,
        targetUuid: String?,
        call: suspend () -> ApiResult<TopicsResponseData, ApiError>,
    ): Long? {
        // While another topic action runs, nothing is launched and the caller gets null instead of
        // an id.
        if (_topicActionBusy.value) return null
        _topicActionBusy.value = true
        // The id is returned at once, before the request finishes; the result arrives later in
        // `lastCatalogActionResult` under the same id.
        val id = requestIds.incrementAndGet()
        viewModelScope.launch {
            val result = call()
            if (result is ApiResult.Success) {
                // The returned topic is merged here and also handed to
                // `eventsRepository.updateTopic`.
                mergeTopic(result.value)
                eventsRepository.updateTopic(result.value)
            } else if (result is ApiResult.Error) {
                // The server's error message is preferred; a fixed text covers errors without one.
                _actionError.value = result.error.message ?: "Не удалось выполнить действие"
            }
            // `createTopic` passes no target, so the created topic's uuid is reported on success
            // and a null target on failure.
            _lastCatalogActionResult.value = CatalogActionResult(id, kind, targetUuid ?: (result as? ApiResult.Success)?.value?.uuid, result is ApiResult.Success)
            // Cleared last, after the result is published.
            _topicActionBusy.value = false
        }
        return id
    }

    fun markTopicRead(topic: TopicsResponseData): Long? =
        topicAction(CatalogActionKind.MARK_TOPIC_READ, topic.uuid) { requestMarkTopicRead(topic) }

    fun toggleTopicDone(topic: TopicsResponseData): Long? =
        topicAction(CatalogActionKind.TOGGLE_TOPIC_DONE, topic.uuid) { ToggleTopicDoneAction(this, topic)() }

    fun setTopicNotificationMode(topic: TopicsResponseData, mode: String): Long? =
        topicAction(CatalogActionKind.TOPIC_NOTIFICATIONS, topic.uuid) { client.performRequest(TopicNotificationsRequest(topic.uuid, mode)) }

    fun renameTopic(topic: TopicsResponseData, name: String): Long? =
        topicAction(CatalogActionKind.RENAME_TOPIC, topic.uuid) { client.performRequest(RenameTopicRequest(topic.uuid, name)) }

    fun createTopic(stream: Stream, name: String): Long? =
        topicAction(CatalogActionKind.CREATE_TOPIC, null) { client.performRequest(CreateTopicRequest(name, stream.uuid)) }

    // --- folders ---

    fun selectFolder(folder: FolderResponseData?) {
        // Null shows the whole chat list in `visibleStreams`.
        _selectedFolder.value = folder
    }

    fun onChatToAddChange(stream: Stream) {
        // Toggles: a picked stream is removed, any other is added.
        _chatsToAdd.update { if (stream.uuid in it) it - stream.uuid else it + stream.uuid }
    }

    /**
     * Unlike topic actions there is no busy guard, so folder actions may overlap. The id comes
     * from the same counter as topic ids.
     */
    private fun folderAction(kind: String, targetUuid: String?, call: suspend () -> Boolean): Long? {
        val id = requestIds.incrementAndGet()
        viewModelScope.launch {
            val success = call()
            // The generic message is set only when no error is pending.
            if (!success && _actionError.value == null) _actionError.value = "Не удалось изменить папку"
            // Folders are reloaded whether the action succeeded or not. The result is published
            // after that, so when the UI sees it, `folders` and `folderItems` already show the
            // change.
            refreshFolders()
            _lastCatalogActionResult.value = CatalogActionResult(id, kind, targetUuid, success)
        }
        return id
    }

    private suspend fun refreshFolders() {
        (client.performRequest(FoldersRequest()) as? ApiResult.Success)?.let { _folders.value = it.value }
        (client.performRequest(FolderItemsRequest()) as? ApiResult.Success)?.let { _folderItems.value = it.value }
        // A selected folder is replaced by its fresh copy, or by null when it no longer exists. If
        // the folder request failed, the match runs against the old list.
        _selectedFolder.update { selected -> selected?.let { s -> _folders.value.firstOrNull { it.uuid == s.uuid } } }
    }

    /** Creates a folder holding the given chats (by default the picked ones) and clears the pick. */
    fun createFolder(title: String, streamUuids: Collection<String> = _chatsToAdd.value): Long? {
        // The picks are copied and cleared before the request, so they are gone even if creation
        // fails.
        val chats = streamUuids.toList()
        _chatsToAdd.value = emptySet()
        return folderAction("create_folder", null) {
            // On success each chat is added in turn. `all` stops at the first failed add, so later
            // chats are not added, and the created folder remains. With no chats `all` is true and
            // an empty folder counts as success.
            when (val created = client.performRequest<_, AddFolderResponseData>(AddFolderRequest(title))) {
                is ApiResult.Success -> chats.all { client.performRequest(AddFolderItemRequest(created.value.uuid, it)) is ApiResult.Success }
                is ApiResult.Error -> false
            }
        }
    }

    fun renameFolder(folder: FolderResponseData, title: String): Long? =
        folderAction(CatalogActionKind.RENAME_FOLDER, folder.uuid) {
            // Renaming resends the folder's current color; recoloring in turn resends its current
            // title.
            client.performRequest(UpdateFolderRequest(folder.uuid, title, folder.backgroundColorValue)) is ApiResult.Success
        }

    fun recolorFolder(folder: FolderResponseData, backgroundColorValue: Long?): Long? =
        folderAction("recolor_folder", folder.uuid) {
            client.performRequest(UpdateFolderRequest(folder.uuid, folder.title, backgroundColorValue)) is ApiResult.Success
        }

    fun deleteFolder(folder: FolderResponseData): Long? {
        // The folder is deselected before the request, even if deletion then fails.
        if (_selectedFolder.value?.uuid == folder.uuid) _selectedFolder.value = null
        return folderAction(CatalogActionKind.DELETE_FOLDER, folder.uuid) {
            client.performRequest(DeleteFolderRequest(folder.uuid)) is ApiResult.Success
        }
    }

    /** Adds a chat to a folder or removes it from it. */
    fun updateChatFolder(stream: Stream, folder: FolderResponseData, action: FolderChatMenuAction): Long? =
        folderAction("folder_chat", folder.uuid) {
            when (action) {
                FolderChatMenuAction.ADD -> client.performRequest(AddFolderItemRequest(folder.uuid, stream.uuid)) is ApiResult.Success
                // A chat with no item in the folder yields false without any request.
                FolderChatMenuAction.REMOVE -> folderItem(stream, folder)
                    ?.let { client.performRequest(DeleteFolderItemRequest(it.uuid)) is ApiResult.Success } ?: false
            }
        }

    fun setChatPinned(stream: Stream, folder: FolderResponseData, pinned: Boolean): Long? =
        folderAction("pin_folder_chat", folder.uuid) {
            // Pinning needs the cached folder item; without one the action fails without a
            // request.
            val item = folderItem(stream, folder) ?: return@folderAction false
            val result = if (pinned) client.performRequest(PinFolderItemRequest(item.uuid)) else client.performRequest(UnpinFolderItemRequest(item.uuid))
            result is ApiResult.Success
        }

    /**
     * Reads only the cached items, so it finds an item only after `folderItems` has loaded.
     */
    fun folderItem(stream: Stream, folder: FolderResponseData): FolderItemResponseData? =
        _folderItems.value.firstOrNull { it.folderUuid == folder.uuid && it.streamUuid == stream.uuid }

    // --- new chats ---

    /** Opens the direct chat with the user, creating it when there is none yet. */
    suspend fun createDirectChat(user: UserResponseData): ChatFlow.ChatDialog? {
        // An existing chat must be in the chat list, be direct, and have a binding for the given
        // user.
        val existing = subscribedStreams.value.firstOrNull { stream ->
            isDirectProviderChat(stream) && _streamBindings.value.any { it.streamUuid == stream.uuid && it.userUuid == user.uuid }
        }
        // A new chat uses the user's display name, an empty description and the user's uuid.
        // `addStream` finishes its binding and topic refresh before the route is built.
        val stream = existing ?: when (val created = client.performRequest(AddStreamRequest(user.displayableName(), "", user.uuid))) {
            is ApiResult.Success -> created.value.also { addStream(it) }
            is ApiResult.Error -> {
                _actionError.value = created.error.message ?: "Не удалось создать чат"
                return null
            }
        }
        // No topic is given, so the route opens the stream's default topic.
        return dialogRoute(stream, null)
    }

    /** Creates a channel with its members; null on failure (the error is shown). */
    suspend fun createChannel(input: CreateChannelInput): Stream? {
        // Name and description are trimmed before sending.
        val created = client.performRequest(AddStreamRequest(input.name.trim(), input.description.trim(), null, input.inviteOnly, input.announce))
        if (created !is ApiResult.Success) {
            // The cast holds because the only other result is `Error`.
            _actionError.value = (created as ApiResult.Error).error.message ?: "Не удалось создать канал"
            return null
        }
        // Members are added in a second request whose result is not checked; the channel is
        // returned once the first request succeeds.
        if (input.memberUserUuids.isNotEmpty()) client.performRequest(AddStreamMembersRequest(created.value.uuid, input.memberUserUuids.toList()))
        addStream(created.value)
        return created.value
    }

    /** Joins a visible channel the own user is not bound to. */
    suspend fun joinChannel(stream: Stream): Boolean {
        // Without an own user id it returns false without a request or an error message.
        val userId = userViewModel.userId.value ?: return false
        val joined = client.performRequest(AddStreamMembersRequest(stream.uuid, listOf(userId)))
        if (joined is ApiResult.Error) _actionError.value = joined.error.message ?: "Не удалось вступить в канал"
        // On success the given stream is added and bindings are reloaded, which puts it into
        // `subscribedStreams`.
        if (joined is ApiResult.Success) addStream(stream)
        return joined is ApiResult.Success
    }

    private suspend fun addStream(stream: Stream) {
        // An existing entry with the same uuid is kept, not replaced.
        _streams.update { list -> if (list.any { it.uuid == stream.uuid }) list else list + stream }
        refreshBindings()
        fetchTopics(stream)
    }

    // --- navigation ---

    private fun dialogRoute(stream: Stream, topic: TopicsResponseData?, focusMessageUuid: String? = null): ChatFlow.ChatDialog {
        // Without a topic the stream's default topic is used. Its name comes from the cached
        // topics, and is null when they are not loaded or lack it.
        val topicUuid = topic?.uuid ?: stream.defaultTopicUuid
        val topicName = topic?.name ?: _streamTopics.value[stream.uuid]?.firstOrNull { it.uuid == topicUuid }?.name
        return ChatFlow.ChatDialog(
            title = stream.name,
            chatId = stream.uuid,
            topicName = topicName,
            topicUuid = topicUuid,
            isDirectMessages = isDirectProviderChat(stream),
            userId = null,
            focusMessageUuid = focusMessageUuid,
        )
    }

    /**
     * Works only on the lists passed in, so the same rules apply to live and snapshot data.
     * Message targets and any other kind resolve to null here.
     */
    private fun resolveIn(
        deepLink: WorkspaceDeepLink,
        streams: List<Stream>,
        topics: Map<String, List<TopicsResponseData>>,
    ): ResolvedDeepLinkDestination? = when (val target = deepLink.target) {
        is WorkspaceDeepLinkTarget.Stream -> selectFeedStream(target.streamUuid, streams).value?.let { stream ->
            if (isDirectProviderChat(stream)) ResolvedDeepLinkDestination.Dialog(dialogRoute(stream, null))
            else ResolvedDeepLinkDestination.TopicList(ChatFlow.ChatTopic(stream.name, stream.uuid))
        }
        is WorkspaceDeepLinkTarget.Topic -> selectFeedStream(target.streamUuid, streams).value?.let { stream ->
            selectFeedTopic(stream.uuid, target.topicUuid, topics[stream.uuid].orEmpty()).value
                ?.let { ResolvedDeepLinkDestination.Dialog(dialogRoute(stream, it)) }
        }
        else -> null
    }

    /**
     * No network: resolves against the in-memory streams and topics only.
     */
    fun resolveCachedDeepLinkNavigation(deepLink: WorkspaceDeepLink): ResolvedDeepLinkDestination? =
        resolveIn(deepLink, _streams.value, _streamTopics.value)

    /** Loads the stream's topics from the server before resolving. */
    suspend fun resolveDeepLinkNavigation(deepLink: WorkspaceDeepLink): ResolvedDeepLinkDestination? {
        // Message links take a separate path that searches by message.
        val streamUuid = when (val target = deepLink.target) {
            is WorkspaceDeepLinkTarget.Stream -> target.streamUuid
            is WorkspaceDeepLinkTarget.Topic -> target.streamUuid
            is WorkspaceDeepLinkTarget.Message -> return resolveMessageNavigation(target.messageUuid)
        }
        // Stream uuids are compared ignoring case. The full stream list is reloaded only when the
        // stream is unknown, and a failed reload keeps the list.
        if (_streams.value.none { it.uuid.equals(streamUuid, ignoreCase = true) }) {
            (client.performRequest(StreamsRequest()) as? ApiResult.Success)?.let { _streams.value = it.value }
        }
        // The topics of that stream are always refreshed before the cached resolution runs.
        _streams.value.firstOrNull { it.uuid.equals(streamUuid, ignoreCase = true) }?.let { fetchTopics(it) }
        return resolveCachedDeepLinkNavigation(deepLink)
    }

    /**
     * The conversation of a linked message, opened at it: the stream, then the topic, whose page
     * next to the message loads (the server has no such anchor in another conversation).
     */
    private suspend fun resolveMessageNavigation(messageUuid: String): ResolvedDeepLinkDestination? {
        // Any failed request, a network error included, counts as not holding the message.
        suspend fun holds(streamUuid: String, topicUuid: String?) =
            client.performRequest(MessagesRequest(streamUuid, topicUuid, 1, messageUuid, MessageSortDirection.ASCENDING)) is ApiResult.Success
        // Streams are probed in list order, one request each, until one holds the message; none
        // holding it gives null.
        val stream = _streams.value.firstOrNull { holds(it.uuid, null) } ?: return null
        // Topics are fetched only when the stream has none cached yet.
        if (_streamTopics.value[stream.uuid] == null) fetchTopics(stream)
        // Topics are probed the same way, in display order.
        val topic = _streamTopics.value[stream.uuid].orEmpty().firstOrNull { holds(stream.uuid, it.uuid) }
        // A direct chat may open without a matched topic, and the route then uses its default
        // topic; a channel needs the topic.
        if (topic == null && !isDirectProviderChat(stream)) return null
        return ResolvedDeepLinkDestination.Dialog(dialogRoute(stream, topic, messageUuid))
    }

    /** Resolves from the offline snapshot of the active account. */
    suspend fun resolvePersistedDeepLinkNavigation(deepLink: WorkspaceDeepLink): ResolvedDeepLinkDestination? {
        // No owner key or an unreadable snapshot gives null.
        val owner = client.userViewModel.repo.activeCredentialSnapshot().ownerKey ?: return null
        val snapshot = runCatching { userViewModel.workspaceSnapshotStore.read(owner) }.getOrNull() ?: return null
        return resolveIn(deepLink, snapshot.streams, snapshot.topicsByStream)
    }

    /** The chat key of a push is the stream uuid; the topic is found by its name. */
    suspend fun resolvePushNavigation(request: PushNavigationRequest): ChatFlow.ChatDialog? {
        // A missing key or an unknown stream gives null. The key is compared ignoring case.
        val key = request.providerChatKey ?: return null
        val stream = _streams.value.firstOrNull { it.uuid.equals(key, ignoreCase = true) } ?: return null
        // Topics are fetched only when the stream has none cached.
        if (_streamTopics.value[stream.uuid] == null) fetchTopics(stream)
        // Names must match exactly. Without a match `dialogRoute` falls back to the default topic.
        val topic = request.topicName?.let { name -> _streamTopics.value[stream.uuid]?.firstOrNull { it.name == name } }
        return dialogRoute(stream, topic)
    }

    /** The conversation of a feed message, in the message's own topic (a card and "В топике" alike). */
    suspend fun resolveFeedMessageNavigation(message: MessageResponse, openInTopic: Boolean): FeedMessageNavigationResult {
        // A selection with no stream gives one of two error texts, depending on whether
        // `conflicting` is set.
        val selection = selectFeedStream(message.streamUuid, _streams.value)
        val stream = selection.value ?: return FeedMessageNavigationResult(
            error = if (selection.conflicting) "Некорректная ссылка на чат" else "Чат недоступен"
        )
        // The comparison with `!= false` fetches when the stream has no cached topics (null) or
        // when the cached list lacks the message's topic. Only when the topic is already cached is
        // the fetch skipped.
        if (_streamTopics.value[stream.uuid]?.none { it.uuid.equals(message.topicUuid, ignoreCase = true) } != false) fetchTopics(stream)
        val topic = selectFeedTopic(stream.uuid, message.topicUuid, _streamTopics.value[stream.uuid].orEmpty())
        // The route focuses the message. A topic that still can't be selected gives an error
        // result instead.
        return topic.value?.let { FeedMessageNavigationResult(route = dialogRoute(stream, it, message.uuid)) }
            ?: FeedMessageNavigationResult(error = "Топик недоступен")
    }
}
