/*
 * Holds one channel's info-screen state in state flows: the stream record, all users, the
 * channel's members joined from bindings and users, load and error flags, the mute switch, and a
 * busy flag around member changes. Construction starts a load. retryMembers, and each successful
 * add or remove, run loadMembers again, which refetches streams, users and bindings in turn. Each
 * add or remove also publishes a MemberActionResult with a rising request id, so observers can
 * tell successive outcomes apart.
 */
package ru.ixvomex.workspace.beta.modules.channelinfo

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import ru.ixvomex.workspace.beta.data.EventsRepository
import ru.ixvomex.workspace.beta.data.remote.ApiResult
import ru.ixvomex.workspace.beta.data.remote.WorkspaceAPIClient
import ru.ixvomex.workspace.beta.data.remote.dto.AddStreamMembersRequest
import ru.ixvomex.workspace.beta.data.remote.dto.DeleteStreamBindingRequest
import ru.ixvomex.workspace.beta.data.remote.dto.Stream
import ru.ixvomex.workspace.beta.data.remote.dto.StreamBindingsRequest
import ru.ixvomex.workspace.beta.data.remote.dto.StreamNotificationsRequest
import ru.ixvomex.workspace.beta.data.remote.dto.StreamsRequest
import ru.ixvomex.workspace.beta.data.remote.dto.UserResponseData
import ru.ixvomex.workspace.beta.data.remote.dto.UsersRequest
import ru.ixvomex.workspace.beta.data.remote.performRequest

/** Members of one channel, its notification mode and member changes. */
class ChannelInfoViewModel(
    private val client: WorkspaceAPIClient,
    val streamUuid: String,
    private val eventsRepository: EventsRepository,
) : ViewModel() {
    private val streams = MutableStateFlow<List<Stream>>(emptyList())
    /**
     * Derived from streams through ChannelInfoStreamFlow and started eagerly; it holds null until
     * a streams fetch succeeds and a stream with this uuid appears.
     */
    val stream: StateFlow<Stream?> = ChannelInfoStreamFlow(streams, this).stateIn(viewModelScope, SharingStarted.Eagerly, null)
    private val _users = MutableStateFlow<List<UserResponseData>>(emptyList())
    /** Every user of the workspace by display name, for the add-members picker. */
    val users: StateFlow<List<UserResponseData>> = _users.asStateFlow()
    private val _members = MutableStateFlow<List<ChannelMember>>(emptyList())
    val members: StateFlow<List<ChannelMember>> = _members.asStateFlow()
    /**
     * Starts true because init begins a load right away.
     */
    private val _membersLoading = MutableStateFlow(true)
    val membersLoading: StateFlow<Boolean> = _membersLoading.asStateFlow()
    private val _membersError = MutableStateFlow<String?>(null)
    val membersError: StateFlow<String?> = _membersError.asStateFlow()
    private val _muted = MutableStateFlow(false)
    val muted: StateFlow<Boolean> = _muted.asStateFlow()
    private val _busy = MutableStateFlow(false)
    val busy: StateFlow<Boolean> = _busy.asStateFlow()
    /**
     * Null until the first add or remove finishes.
     */
    private val _lastAction = MutableStateFlow<MemberActionResult?>(null)
    val lastAction: StateFlow<MemberActionResult?> = _lastAction.asStateFlow()
    /**
     * Delegates to the client's user view model on every read rather than holding its own flow.
     */
    val baseUrl: StateFlow<String?> get() = client.userViewModel.baseUrl
    /**
     * Incremented before each published action result, so ids run 1, 2, 3 within this view model.
     */
    private var requestId = 0L

    init {
        retryMembers()
    }

    /** Loads the channel, the users and the channel's bindings again. */
    fun retryMembers() {
        viewModelScope.launch { loadMembers() }
    }

    private suspend fun loadMembers() {
        // Any earlier error is cleared before the new attempt.
        _membersLoading.value = true
        _membersError.value = null
        // The three requests run one after another in this coroutine, not in parallel.
        val streamsResult = client.performRequest(StreamsRequest())
        val usersResult = client.performRequest(UsersRequest())
        val bindingsResult = client.performRequest(StreamBindingsRequest(streamUuid))
        // A failed streams fetch leaves the previous streams and mute value as they were.
        if (streamsResult is ApiResult.Success) streams.value = streamsResult.value
        // The switch starts from the server's notification mode of the channel.
        if (streamsResult is ApiResult.Success) _muted.value = streamsResult.value.firstOrNull { it.uuid == streamUuid }?.notificationMode == "muted"
        // Members need both users and bindings; if either fetch fails, neither list is replaced
        // and the error message is set instead.
        if (usersResult is ApiResult.Success && bindingsResult is ApiResult.Success) {
            val users = usersResult.value.sortedWith(DisplayNameComparator())
            _users.value = users
            val byUuid = users.associateBy { it.uuid }
            // Bindings for other channels, and bindings whose user is absent from the user list,
            // are dropped; a missing role becomes "member".
            _members.value = bindingsResult.value.filter { it.streamUuid == streamUuid }.mapNotNull { binding ->
                byUuid[binding.userUuid]?.let { ChannelMember(it, binding.role ?: "member", binding.uuid) }
            }
        } else {
            // Takes the users error when that request failed, and the bindings error otherwise.
            val error = (usersResult as? ApiResult.Error)?.error ?: (bindingsResult as ApiResult.Error).error
            _membersError.value = error.message ?: "Не удалось загрузить участников"
        }
        // Cleared after success and failure alike.
        _membersLoading.value = false
    }

    /** Switches the channel's notifications between muted and all. */
    fun toggleMuted() {
        viewModelScope.launch {
            // The target comes from the current value, e.g. false gives mute = true, and the
            // request sends "muted".
            val mute = !_muted.value
            val result = client.performRequest(StreamNotificationsRequest(streamUuid, if (mute) "muted" else "all"))
            // The local flag changes only after the server accepts, so a failed request leaves the
            // switch where it was.
            if (result is ApiResult.Success) _muted.value = mute
        }
    }

    fun addMembers(userUuids: List<String>) {
        viewModelScope.launch {
            _busy.value = true
            val result = client.performRequest(AddStreamMembersRequest(streamUuid, userUuids))
            // The user uuid is filled only when exactly one user was added; for several users it
            // is null.
            _lastAction.value = MemberActionResult(++requestId, MemberActionKind.ADD, userUuids.singleOrNull(), result is ApiResult.Success)
            // busy stays true through the reload, so the buttons re-enable only after the
            // refreshed members are in.
            if (result is ApiResult.Success) loadMembers()
            _busy.value = false
        }
    }

    fun removeMember(member: ChannelMember) {
        viewModelScope.launch {
            _busy.value = true
            val result = client.performRequest(DeleteStreamBindingRequest(member.bindingUuid))
            // A removal always reports the uuid of the single removed user.
            _lastAction.value = MemberActionResult(++requestId, MemberActionKind.REMOVE, member.user.uuid, result is ApiResult.Success)
            if (result is ApiResult.Success) loadMembers()
            _busy.value = false
        }
    }
}
