/*
 * Backs a chat user's profile screen. Creating it starts a refresh, which loads the users, streams
 * and stream bindings and derives the streams bound to this user that KnownDirectStreamFilter
 * rejects. Loading, error and stream state are exposed as read-only flows over private mutable
 * ones. openDirectChat waits for that load, reuses the one matching direct stream or creates it,
 * and sends the destination through a buffered channel. The plain streams and bindings fields are
 * shared by refresh and openDirectChat.
 */
package ru.ixvomex.workspace.beta.modules.chatuserinfo

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import ru.ixvomex.workspace.beta.data.EventsRepository
import ru.ixvomex.workspace.beta.data.remote.ApiError
import ru.ixvomex.workspace.beta.data.remote.ApiResult
import ru.ixvomex.workspace.beta.data.remote.WorkspaceAPIClient
import ru.ixvomex.workspace.beta.data.remote.dto.AddStreamRequest
import ru.ixvomex.workspace.beta.data.remote.dto.Stream
import ru.ixvomex.workspace.beta.data.remote.dto.StreamBindingResponseData
import ru.ixvomex.workspace.beta.data.remote.dto.TopicsResponseData
import ru.ixvomex.workspace.beta.data.remote.dto.UserResponseData
import ru.ixvomex.workspace.beta.data.remote.performRequest

/**
 * refresh treats the first Error among users, streams and bindings, in that order, as the failure,
 * and casts all three to Success otherwise.
 */
internal data class ProfileRefreshResults(
    val users: ApiResult<List<UserResponseData>, ApiError>,
    val streams: ApiResult<List<Stream>, ApiError>,
    val streamBindings: ApiResult<List<StreamBindingResponseData>, ApiError>,
)

/**
 * The first user whose uuid equals userId wins; an empty list or no match gives null.
 */
internal fun resolveTargetUser(userId: String, users: List<UserResponseData>): UserResponseData? =
    users.firstOrNull { it.uuid == userId }

/** One row of the profile; copyable rows copy their value on click. */
data class ProfileField(val title: String, val value: String, val copyable: Boolean)

/**
 * Rows come in a fixed order: name, username, email, status. Only the name row is always present,
 * falling back to userName when user is null. Email prefers the user's over userEmail, and blank
 * email or status is dropped. Only status is not copyable. Example: user null and userEmail " "
 * give a single name row.
 */
internal fun profileFields(user: UserResponseData?, userName: String, userEmail: String?): List<ProfileField> = buildList {
    add(ProfileField("Имя", user?.displayableName() ?: userName, true))
    user?.username?.let { add(ProfileField("Имя пользователя", it, true)) }
    (user?.email ?: userEmail)?.takeIf { it.isNotBlank() }?.let { add(ProfileField("Email", it, true)) }
    user?.statusText?.takeIf { it.isNotBlank() }?.let { add(ProfileField("Статус", it, false)) }
}

class ChatUserInfoViewModel(
    internal val client: WorkspaceAPIClient,
    val userName: String,
    val userId: String,
    val userAvatar: String?,
    val userEmail: String?,
    private val eventsRepository: EventsRepository,
) : ViewModel() {
    private val _users = MutableStateFlow<List<UserResponseData>>(emptyList())
    /**
     * Shared eagerly, so the value stays current from creation and is null until the flow first
     * emits.
     */
    val user: StateFlow<UserResponseData?> = UserInfoTargetFlow(_users, this)
        .stateIn(viewModelScope, SharingStarted.Eagerly, null)

    private val _profileLoading = MutableStateFlow(true)
    val profileLoading: StateFlow<Boolean> = _profileLoading.asStateFlow()
    private val _profileError = MutableStateFlow<String?>(null)
    val profileError: StateFlow<String?> = _profileError.asStateFlow()
    private val _commonStreams = MutableStateFlow<List<Stream>>(emptyList())
    val commonStreams: StateFlow<List<Stream>> = _commonStreams.asStateFlow()
    private val _topics = MutableStateFlow<Map<String, List<TopicsResponseData>>>(emptyMap())
    val topics: StateFlow<Map<String, List<TopicsResponseData>>> = _topics.asStateFlow()
    val baseUrl: StateFlow<String?> get() = client.userViewModel.baseUrl
    private val _directChatError = MutableStateFlow<String?>(null)
    val directChatError: StateFlow<String?> = _directChatError.asStateFlow()
    private val _directChatBusy = MutableStateFlow(false)
    val directChatBusy: StateFlow<Boolean> = _directChatBusy.asStateFlow()
    /**
     * Buffered, so a send does not suspend while no one collects; receiveAsFlow hands each
     * destination to a single collector.
     */
    private val destinations = Channel<DirectChatDestination>(Channel.BUFFERED)
    val directChatDestinations: Flow<DirectChatDestination> = destinations.receiveAsFlow()

    /**
     * These change only on a successful refresh and when openDirectChat creates a stream;
     * openDirectChat reads them after profileLoading turns false.
     */
    private var streams: List<Stream> = emptyList()
    private var bindings: List<StreamBindingResponseData> = emptyList()

    init {
        refresh()
    }

    suspend fun loadUsers(): ApiResult<List<UserResponseData>, ApiError> = refreshProfileUsers()

    suspend fun loadStreams(): ApiResult<List<Stream>, ApiError> = ChatUserInfoStreamsLoader(this)()

    suspend fun loadStreamBindings(): ApiResult<List<StreamBindingResponseData>, ApiError> =
        coroutineScope { with(StreamBindingsLoader(this@ChatUserInfoViewModel)) { invoke() } }

    /** Loads the users, streams and bindings again; the first failure becomes [profileError]. */
    fun refresh() {
        viewModelScope.launch {
            _profileLoading.value = true
            _profileError.value = null
            // fetchProfileRefreshResults gets this coroutineScope, so any children it launches
            // finish before the results are read.
            val results = coroutineScope { fetchProfileRefreshResults(this@ChatUserInfoViewModel, this) }
            val failure = listOf(results.users, results.streams, results.streamBindings)
                .filterIsInstance<ApiResult.Error<ApiError>>().firstOrNull()
            if (failure != null) {
                _profileError.value = failure.error.message ?: "Не удалось загрузить профиль"
            } else {
                _users.value = (results.users as ApiResult.Success).value
                streams = (results.streams as ApiResult.Success).value
                bindings = (results.streamBindings as ApiResult.Success).value
                // Example: bindings from userId to streams A and B, where KnownDirectStreamFilter
                // accepts A, leave only B in commonStreams.
                val userStreams = bindings.filter { it.userUuid == userId }.map { it.streamUuid }.toSet()
                _commonStreams.value = streams.filter { !KnownDirectStreamFilter(it) && it.uuid in userStreams }
            }
            // Cleared on both paths, which releases an openDirectChat waiting on the load.
            _profileLoading.value = false
        }
    }

    /** Opens the direct chat with the user, creating it when there is none yet. */
    fun openDirectChat() {
        if (_directChatBusy.value) return
        viewModelScope.launch {
            _directChatBusy.value = true
            // The known streams come from the profile's load, so an early tap waits for it.
            _profileLoading.first { !it }
            // Candidates are the streams KnownDirectStreamFilter accepts that have a binding to
            // userId; zero creates a stream, and more than one is an error.
            val found = streams.filter(KnownDirectStreamFilter).filter { stream ->
                bindings.any { it.streamUuid == stream.uuid && it.userUuid == userId }
            }
            val stream = when {
                found.size == 1 -> found.single()
                found.size > 1 -> {
                    _directChatError.value = "Найдено несколько личных чатов с пользователем"
                    null
                }
                else -> when (val created = client.performRequest(AddStreamRequest(user.value?.displayableName() ?: userName, "", userId))) {
                    is ApiResult.Success -> created.value.also {
                        // Recording the created stream and its binding lets a later call find
                        // exactly one match instead of creating another.
                        streams = streams + it
                        bindings = bindings + StreamBindingResponseData("", it.uuid, userId)
                    }
                    is ApiResult.Error -> {
                        _directChatError.value = created.error.message ?: "Не удалось открыть личный чат"
                        null
                    }
                }
            }
            if (stream != null) {
                destinations.send(DirectChatDestination(stream.name, stream.uuid, stream.defaultTopicUuid.orEmpty()))
            }
            _directChatBusy.value = false
        }
    }

    fun clearDirectChatError() {
        _directChatError.value = null
    }

    fun clearProfileError() {
        _profileError.value = null
    }
}
