/*
 * Starts the events repository's realtime connection in this ViewModel's scope when it is created,
 * and stops it in onCleared. Call messages from the repository are copied into one state flow that
 * screens read. The same state can be overwritten with setCurrentCallMessage, and whichever write
 * comes last wins. The device is registered for pushes of each new non-null active account. The
 * factory builds this class only, from the three shared dependencies.
 */
package ru.ixvomex.workspace.beta

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch
import ru.ixvomex.workspace.beta.data.EventsRepository
import ru.ixvomex.workspace.beta.data.RealtimeConnectionState
import ru.ixvomex.workspace.beta.data.push.PushDeviceRegistrationManager
import ru.ixvomex.workspace.beta.data.remote.WorkspaceAPIClient
import ru.ixvomex.workspace.beta.data.remote.dto.MessageResponse

/**
 * The signed-in workspace around the screens: it runs the realtime connection, registers this
 * device for pushes of the active account, and holds the call that is offered now.
 */
class WorkspaceViewModel(
    val workspaceApiClient: WorkspaceAPIClient,
    eventsRepository: EventsRepository,
    private val pushDeviceRegistrationManager: PushDeviceRegistrationManager,
) : ViewModel() {
    val repo: EventsRepository = eventsRepository

    /**
     * Exposes the repository's own StateFlow rather than a copy held here.
     */
    val realtimeConnectionState: StateFlow<RealtimeConnectionState> = repo.realtimeConnectionState

    private val _currentCallMessage = MutableStateFlow<MessageResponse?>(null)
    val currentCallMessage: StateFlow<MessageResponse?> = _currentCallMessage.asStateFlow()

    init {
        repo.start(viewModelScope)
        viewModelScope.launch {
            repo.callMessages.collect { _currentCallMessage.value = it }
        }
        viewModelScope.launch {
            // Nulls are dropped before de-duplication, so ids A, null, A register A once, and A, B
            // register A then B.
            workspaceApiClient.userViewModel.activeAccountId.filterNotNull().distinctUntilChanged().collect { ownerKey ->
                pushDeviceRegistrationManager.register(ownerKey)
            }
        }
    }

    fun setCurrentCallMessage(message: MessageResponse?) {
        _currentCallMessage.value = message
    }

    fun retryRealtimeConnectionNow() {
        repo.retryNow()
    }

    /**
     * Pairs with repo.start in init, so the connection lives only as long as this ViewModel.
     */
    override fun onCleared() {
        repo.stop()
    }
}

class WorkspaceViewModelFactory(
    private val workspaceApiClient: WorkspaceAPIClient,
    private val eventsRepository: EventsRepository,
    private val pushDeviceRegistrationManager: PushDeviceRegistrationManager,
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Accepts WorkspaceViewModel or any supertype of it; any other requested class throws.
        if (!modelClass.isAssignableFrom(WorkspaceViewModel::class.java)) {
            throw IllegalArgumentException("Unknown ViewModel class")
        }
        return WorkspaceViewModel(workspaceApiClient, eventsRepository, pushDeviceRegistrationManager) as T
    }
}
