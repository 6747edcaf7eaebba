package ru.ixvomex.workspace.beta

import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.launch
import ru.ixvomex.workspace.beta.data.ApiKeyRepository
import ru.ixvomex.workspace.beta.data.ConversationStateStore
import ru.ixvomex.workspace.beta.data.RealtimeCursorStore
import ru.ixvomex.workspace.beta.data.RoomWorkspaceSnapshotStore
import ru.ixvomex.workspace.beta.data.WorkspaceAccount
import ru.ixvomex.workspace.beta.data.WorkspaceUiPreferences
import ru.ixvomex.workspace.beta.data.WorkspaceUiPreferencesRepository
import ru.ixvomex.workspace.beta.data.remote.dto.UserResponseData

/**
 * The signed-in state of the app: the accounts, the active one with its server and token, its UI
 * preferences, the account operations that the screens wait for, and the local stores that the
 * app shares (one instance each, as the factory creates them). Nothing is read before the
 * stored credentials are ready; if the secure storage fails, [initializationError] says so.
 */
@OptIn(ExperimentalCoroutinesApi::class)
class UserViewModel(
    repository: ApiKeyRepository,
    val conversationStateStore: ConversationStateStore,
    workspacePreferencesStore: WorkspaceUiPreferencesRepository,
    val realtimeCursorStore: RealtimeCursorStore,
    val workspaceSnapshotStore: RoomWorkspaceSnapshotStore,
) : ViewModel() {
    val repo: ApiKeyRepository = repository
    val uiPreferencesRepository: WorkspaceUiPreferencesRepository = workspacePreferencesStore

    private val storageReady = MutableStateFlow(false)
    private val readySignal = FilterFlow(storageReady)

    private val _initializationError = MutableStateFlow(false)
    val initializationError: StateFlow<Boolean> = _initializationError.asStateFlow()

    private val _isAccessTokenLoaded = MutableStateFlow(false)
    val isAccessTokenLoaded: StateFlow<Boolean> = _isAccessTokenLoaded.asStateFlow()

    /** The signed-in user's own profile, once a screen has loaded it. */
    internal val _userData = mutableStateOf<UserResponseData?>(null)
    val userData: UserResponseData? get() = _userData.value

    val accessToken: StateFlow<String?> = readySignal
        .transformLatest(AccessTokenFlatMap(this)::transform)
        .onEach { _isAccessTokenLoaded.value = true }
        .stateIn(viewModelScope, SharingStarted.Eagerly, null)

    val activeAccountId: StateFlow<String?> = repositoryState(null, ActiveAccountIdFlatMap(this)::transform)
    val accounts: StateFlow<List<WorkspaceAccount>> = repositoryState(emptyList()) { c, v -> emitAccountsFlow(c, v) }
    val activeAccount: StateFlow<WorkspaceAccount?> = repositoryState(null) { c, v -> emitActiveAccountFlow(c, v) }
    val baseUrl: StateFlow<String?> = repositoryState(null) { c, v -> emitBaseUrlFlow(c, v) }
    val email: StateFlow<String?> = repositoryState(null) { c, v -> emitEmailFlow(c, v) }
    val projectId: StateFlow<String?> = repositoryState(null) { c, v -> emitProjectIdFlow(c, v) }
    val refreshToken: StateFlow<String?> = repositoryState(null) { c, v -> emitRefreshTokenFlow(c, v) }
    val userId: StateFlow<String?> = repositoryState(null) { c, v -> emitUserIdFlow(c, v) }

    private val ownedUiPreferences = activeAccountId.transformLatest(PreferencesFlatMap(this)::transform)

    /** The account whose preferences [uiPreferences] holds; null while they are the defaults. */
    val uiPreferencesOwnerKey: StateFlow<String?> = OwnerKeyFlow(ownedUiPreferences)
        .stateIn(viewModelScope, SharingStarted.Eagerly, null)

    val uiPreferences: StateFlow<WorkspaceUiPreferences> = PreferencesFlow(ownedUiPreferences)
        .stateIn(viewModelScope, SharingStarted.Eagerly, WorkspaceUiPreferences())

    private val clearUserData = ClearUserDataAction(this)

    /** A repository flow, read once the stored credentials are ready, as state. */
    private fun <T> repositoryState(initial: T, transform: suspend (FlowCollector<T>, Boolean) -> Unit): StateFlow<T> =
        readySignal.transformLatest { transform(this, it) }.stateIn(viewModelScope, SharingStarted.Eagerly, initial)

    init {
        viewModelScope.launch {
            try {
                repo.migrateLegacyCredentials()
                // Reads the credential store once and opens its key, so a broken secure storage shows now.
                repo.activeCredentialSnapshot()
                repo.credentialStore.openKey()
                storageReady.value = true
            } catch (e: Exception) {
                _initializationError.value = true
                // A failed load counts as loaded, so the error is shown rather than the progress.
                _isAccessTokenLoaded.value = true
            }
        }
    }

    /** False when there is no such account. Returns once the switch is visible in the state. */
    suspend fun switchAccountAndWait(accountId: String): Boolean {
        val switched = repo.switchAccount(accountId)
        if (switched) {
            clearUserData(accountId)
            activeAccountId.first { it == accountId }
        }
        return switched
    }

    /** Leaves the active account for a sign-in on another server or project. */
    suspend fun beginAddAccountAndWait() {
        repo.beginAddAccount()
        accessToken.first { it == null }
    }

    suspend fun addBaseUrlAndWait(url: String) {
        repo.addBaseUrl(url)
        baseUrl.first { it == url }
    }

    /** Goes back to the account that was active before the sign-in began, if any. */
    suspend fun cancelPendingLoginAndWait() {
        repo.cancelPendingLogin()
        val restored = repo.activeCredentialSnapshot().ownerKey
        activeAccountId.first { it == restored }
    }

    /** Signs the active account out if it is still [ownerKey]; false when another one is active. */
    suspend fun removeActiveAccountIfOwnerAndWait(ownerKey: String): Boolean {
        val removed = repo.removeActiveAccountIfOwner(ownerKey)
        if (removed) {
            clearUserData(ownerKey)
            activeAccountId.first { it != ownerKey }
        }
        return removed
    }
}

/** The same composition local as [LocalUserState], under the name some screens use. */
val localUserState = LocalUserState
