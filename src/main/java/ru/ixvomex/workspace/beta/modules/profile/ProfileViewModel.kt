package ru.ixvomex.workspace.beta.modules.profile

import androidx.lifecycle.ViewModel
import ru.ixvomex.workspace.beta.PUSH_CLEANUP_TIMEOUT_MILLIS
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.ixvomex.workspace.beta.UserViewModel
import ru.ixvomex.workspace.beta.data.WorkspaceAccount
import ru.ixvomex.workspace.beta.data.WorkspaceNotificationSound
import ru.ixvomex.workspace.beta.data.WorkspaceUiPreferences
import ru.ixvomex.workspace.beta.data.WorkspaceUiPreferencesRepository
import ru.ixvomex.workspace.beta.data.push.PushDeviceRegistrationManager
import ru.ixvomex.workspace.beta.data.remote.ApiError
import ru.ixvomex.workspace.beta.data.remote.ApiErrorKind
import ru.ixvomex.workspace.beta.data.remote.ApiResult
import ru.ixvomex.workspace.beta.data.remote.WorkspaceAPIClient
import ru.ixvomex.workspace.beta.data.remote.dto.OwnUserRequest
import ru.ixvomex.workspace.beta.data.remote.dto.ResetOwnAvatarRequest
import ru.ixvomex.workspace.beta.data.remote.dto.UpdateOwnPresenceRequest
import ru.ixvomex.workspace.beta.data.remote.dto.UserResponseData
import ru.ixvomex.workspace.beta.data.remote.performRequest

/**
 * The settings of the active account: its own user with presence and avatar, the stored accounts,
 * the unread priorities, the notification sound and the account's attachment cache. One action
 * runs at a time ([actionInProgress]); its failure stays in [actionError] until cleared.
 */
class ProfileViewModel(
    val userViewModel: UserViewModel,
    private val client: WorkspaceAPIClient,
    private val pushDeviceRegistrationManager: PushDeviceRegistrationManager,
    private val activateNotificationSound: (WorkspaceNotificationSound) -> Unit,
    private val accountCacheSizeBytes: (ownerKey: String) -> Long,
    private val clearAccountCache: (ownerKey: String) -> Unit,
) : ViewModel() {
    /** The signed-in user as the server last answered, null until it has loaded. */
    private val _user = MutableStateFlow<UserResponseData?>(null)
    val user: StateFlow<UserResponseData?> = _user.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _loadError = MutableStateFlow<String?>(null)
    val loadError: StateFlow<String?> = _loadError.asStateFlow()

    val accounts: StateFlow<List<WorkspaceAccount>> = userViewModel.accounts
    val activeAccountId: StateFlow<String?> = userViewModel.activeAccountId

    /** The active account's preferences, which the two priority toggles show. */
    val uiPreferences: StateFlow<WorkspaceUiPreferences> = userViewModel.uiPreferences

    /** The sound chosen here; null until one is, while the stored choice stands. */
    private val _notificationSound = MutableStateFlow<WorkspaceNotificationSound?>(null)
    val notificationSound: StateFlow<WorkspaceNotificationSound?> = _notificationSound.asStateFlow()

    /** What the active account's opened attachments take, null until counted. */
    private val _cacheSizeBytes = MutableStateFlow<Long?>(null)
    val cacheSizeBytes: StateFlow<Long?> = _cacheSizeBytes.asStateFlow()

    private val _actionInProgress = MutableStateFlow(false)
    val actionInProgress: StateFlow<Boolean> = _actionInProgress.asStateFlow()

    private val _actionError = MutableStateFlow<String?>(null)
    val actionError: StateFlow<String?> = _actionError.asStateFlow()

    init {
        loadOwnUser()
        refreshCacheSize()
    }

    /** Loads the signed-in user; the bottom bar's avatar reads it from [UserViewModel.userData] too. */
    fun loadOwnUser() {
        if (_isLoading.value) return
        _isLoading.value = true
        viewModelScope.launch { fetchOwnUser() }
    }

    private suspend fun fetchOwnUser() {
        _isLoading.value = true
        _loadError.value = null
        try {
            when (val result = client.performRequest<_, UserResponseData>(OwnUserRequest())) {
                is ApiResult.Success -> showUser(result.value)
                is ApiResult.Error -> _loadError.value = failureMessage(result.error, "Не удалось загрузить профиль")
            }
        } finally {
            _isLoading.value = false
        }
    }

    /** Sets the own presence; a blank emoji or text is sent as none. */
    fun setPresence(status: String, emoji: String?, text: String?) {
        val userUuid = _user.value?.uuid ?: return
        runAction {
            val request = UpdateOwnPresenceRequest(
                userUuid = userUuid,
                status = status,
                emoji = emoji?.trim()?.takeIf { it.isNotEmpty() },
                text = text?.trim()?.takeIf { it.isNotEmpty() },
            )
            updateOwnUser(client.performRequest<_, UserResponseData>(request), "Не удалось изменить статус")
        }
    }

    /** Drops the own avatar for the server's default one. */
    fun resetAvatar() {
        val userUuid = _user.value?.uuid ?: return
        runAction {
            updateOwnUser(client.performRequest<_, UserResponseData>(ResetOwnAvatarRequest(userUuid)), "Не удалось сбросить аватар")
        }
    }

    /**
     * Leaves the active account for the sign-in of another one; the active account stays stored,
     * and a cancelled sign-in comes back to it.
     */
    fun addAccount() {
        runAction {
            userViewModel.beginAddAccountAndWait()
            null
        }
    }

    /** Makes another stored account the active one and loads its user. */
    fun switchAccount(accountId: String) {
        runAction {
            if (!userViewModel.switchAccountAndWait(accountId)) return@runAction "Аккаунт не найден"
            _user.value = null
            _cacheSizeBytes.value = withContext(Dispatchers.IO) { accountCacheSizeBytes(accountId) }
            fetchOwnUser()
            null
        }
    }

    /**
     * Signs the active account out: its push registration is deleted first, while its
     * credentials still work, then the account and what is stored for it.
     */
    fun signOut() {
        runAction {
            val ownerKey = activeOwnerKey() ?: return@runAction null
            pushDeviceRegistrationManager.unregister(ownerKey, PUSH_CLEANUP_TIMEOUT_MILLIS)
            userViewModel.removeActiveAccountIfOwnerAndWait(ownerKey)
            null
        }
    }

    fun setPrioritizePersonalUnread(enabled: Boolean) {
        updatePreferences { repository, ownerKey -> repository.setPrioritizePersonalUnread(ownerKey, enabled) }
    }

    fun setPrioritizeUnmutedUnreadChannels(enabled: Boolean) {
        updatePreferences { repository, ownerKey -> repository.setPrioritizeUnmutedUnreadChannels(ownerKey, enabled) }
    }

    /** Makes [sound] the sound of new messages. */
    fun selectNotificationSound(sound: WorkspaceNotificationSound) {
        runAction {
            withContext(Dispatchers.IO) { activateNotificationSound(sound) }
            _notificationSound.value = sound
            null
        }
    }

    fun refreshCacheSize() {
        viewModelScope.launch {
            val ownerKey = activeOwnerKey() ?: return@launch
            _cacheSizeBytes.value = withContext(Dispatchers.IO) { accountCacheSizeBytes(ownerKey) }
        }
    }

    /** Deletes the attachments that the active account opened. */
    fun clearCache() {
        runAction {
            val ownerKey = activeOwnerKey() ?: return@runAction null
            val remaining = withContext(Dispatchers.IO) {
                clearAccountCache(ownerKey)
                accountCacheSizeBytes(ownerKey)
            }
            _cacheSizeBytes.value = remaining
            if (remaining > 0) "Не удалось удалить часть файлов" else null
        }
    }

    fun clearActionError() {
        _actionError.value = null
    }

    /** Runs [action] unless another one runs; the message it returns becomes [actionError]. */
    private fun runAction(action: suspend () -> String?) {
        if (_actionInProgress.value) return
        _actionInProgress.value = true
        _actionError.value = null
        viewModelScope.launch {
            try {
                _actionError.value = action()
            } finally {
                _actionInProgress.value = false
            }
        }
    }

    private fun updatePreferences(write: suspend (WorkspaceUiPreferencesRepository, String) -> Unit) {
        viewModelScope.launch {
            val ownerKey = activeOwnerKey() ?: return@launch
            write(userViewModel.uiPreferencesRepository, ownerKey)
        }
    }

    private suspend fun activeOwnerKey(): String? = userViewModel.repo.activeCredentialSnapshot().ownerKey

    private fun updateOwnUser(result: ApiResult<UserResponseData, ApiError>, failure: String): String? = when (result) {
        is ApiResult.Success -> {
            showUser(result.value)
            null
        }
        is ApiResult.Error -> failureMessage(result.error, failure)
    }

    private fun showUser(user: UserResponseData) {
        userViewModel._userData.value = user
        _user.value = user
    }

    private fun failureMessage(error: ApiError, failure: String): String = when (error.kind) {
        ApiErrorKind.NETWORK, ApiErrorKind.TIMEOUT -> "Сервер недоступен"
        ApiErrorKind.ACCOUNT_CHANGED -> "Активный аккаунт сменился"
        else -> failure
    }
}

/** The presence statuses that can be chosen, in the order they are offered. */
internal val profilePresenceStatuses = listOf("active", "away", "busy", "offline")

/** The name of a presence status. */
internal fun profilePresenceStatusLabel(status: String?): String = when (status) {
    "active" -> "В сети"
    "away" -> "Отошёл"
    "busy" -> "Занят"
    "offline" -> "Не в сети"
    else -> "Статус не задан"
}

/** The user's presence for display: its emoji and text when set, otherwise the status name. */
internal fun profilePresence(user: UserResponseData): ProfilePresencePresentation {
    val custom = listOfNotNull(user.statusEmoji, user.statusText).joinToString(" ").trim()
    val tone = when (user.status) {
        "active" -> ProfilePresenceTone.ONLINE
        "away" -> ProfilePresenceTone.AWAY
        "busy" -> ProfilePresenceTone.BUSY
        else -> ProfilePresenceTone.NEUTRAL
    }
    return ProfilePresencePresentation(label = custom.ifEmpty { profilePresenceStatusLabel(user.status) }, tone = tone)
}
