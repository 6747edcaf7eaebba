/*
 * Holds the screen state for external chat integrations and drives it through one
 * ExternalIntegrationsRemoteDataSource. Each public StateFlow is a read-only view of an internal
 * mutable one. A collector on the active account id sets scopeId, clears the entity tags and
 * resets. A collector on full reloads calls refresh. Every user action goes through runAction,
 * which allows one action at a time, turns results into messages via outcome and failureMessage,
 * and then reloads the scope. Tags recorded by rememberTag and showPolicy feed the next
 * conditional write, and a conflict drops the tag it used.
 */
package ru.ixvomex.workspace.beta.modules.externalintegrations

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import ru.ixvomex.workspace.beta.UserViewModel
import ru.ixvomex.workspace.beta.data.EventsRepository
import ru.ixvomex.workspace.beta.data.WorkspaceAccount
import ru.ixvomex.workspace.beta.data.remote.ApiError
import ru.ixvomex.workspace.beta.data.remote.ApiErrorKind
import ru.ixvomex.workspace.beta.data.remote.ApiResponseMetadata
import ru.ixvomex.workspace.beta.data.remote.ApiResult
import ru.ixvomex.workspace.beta.data.remote.WorkspaceAPIClient
import ru.ixvomex.workspace.beta.data.remote.dto.ChangeExternalBridgeInstanceStatusRequest
import ru.ixvomex.workspace.beta.data.remote.dto.ChangeExternalProviderSuspensionRequest
import ru.ixvomex.workspace.beta.data.remote.dto.CreateExternalAccountRequest
import ru.ixvomex.workspace.beta.data.remote.dto.DeleteExternalAccountRequest
import ru.ixvomex.workspace.beta.data.remote.dto.DeselectExternalChatRequest
import ru.ixvomex.workspace.beta.data.remote.dto.DisconnectExternalAccountRequest
import ru.ixvomex.workspace.beta.data.remote.dto.DiscardExternalOperationRequest
import ru.ixvomex.workspace.beta.data.remote.dto.ExternalAccountResponse
import ru.ixvomex.workspace.beta.data.remote.dto.ExternalAccountSelectionMode
import ru.ixvomex.workspace.beta.data.remote.dto.ExternalBridgeInstanceAction
import ru.ixvomex.workspace.beta.data.remote.dto.ExternalBridgeInstanceResponse
import ru.ixvomex.workspace.beta.data.remote.dto.ExternalChatResponse
import ru.ixvomex.workspace.beta.data.remote.dto.ExternalHistoryDepth
import ru.ixvomex.workspace.beta.data.remote.dto.ExternalOperationResponse
import ru.ixvomex.workspace.beta.data.remote.dto.ExternalProviderHealthResponse
import ru.ixvomex.workspace.beta.data.remote.dto.ExternalProviderLimits
import ru.ixvomex.workspace.beta.data.remote.dto.ExternalProviderPolicyResponse
import ru.ixvomex.workspace.beta.data.remote.dto.ExternalProviderSuspensionAction
import ru.ixvomex.workspace.beta.data.remote.dto.MoveExternalChatRequest
import ru.ixvomex.workspace.beta.data.remote.dto.ReconnectExternalAccountRequest
import ru.ixvomex.workspace.beta.data.remote.dto.RetryExternalOperationRequest
import ru.ixvomex.workspace.beta.data.remote.dto.SelectExternalChatRequest
import ru.ixvomex.workspace.beta.data.remote.dto.UpdateExternalAccountRequest
import ru.ixvomex.workspace.beta.data.remote.dto.UpdateExternalProviderPolicyRequest

/**
 * External (Zulip) accounts of the signed-in user with their chats and operations, and, for a
 * provider administrator, the provider policy, health and bridge instances.
 *
 * The scope is the active workspace account: when it changes, everything is cleared and loaded
 * again (resetForScope). One action runs at a time ([activeAction]); its failure goes to [error]
 * (or [adminError] for the admin section) and its success to [notice]. Writes that need an entity
 * tag (If-Match) take it from the last answer for that resource; a stale one is answered with a
 * conflict, after which the data is loaded again.
 */
class ExternalIntegrationsViewModel(
    val userViewModel: UserViewModel,
    apiClient: WorkspaceAPIClient,
    eventsRepository: EventsRepository,
) : ViewModel() {
    /**
     * Built once from apiClient; every load and every write in this class goes through it.
     */
    internal val dataSource = ExternalIntegrationsRemoteDataSource(apiClient)

    /**
     * Replaced as a whole only after a complete owner load succeeds; emptied on a 403 or when
     * refreshScope resets visible state.
     */
    internal val _accounts = MutableStateFlow<List<ExternalAccountResponse>>(emptyList())
    val accounts: StateFlow<List<ExternalAccountResponse>> = _accounts.asStateFlow()

    /** The chats of each account, by account uuid. */
    internal val _chats = MutableStateFlow<Map<String, List<ExternalChatResponse>>>(emptyMap())
    val chats: StateFlow<Map<String, List<ExternalChatResponse>>> = _chats.asStateFlow()

    /**
     * Operations whose status is exactly FAILED; the remaining ones go to _pendingOperations,
     * whatever their status.
     */
    internal val _failedOperations = MutableStateFlow<List<ExternalOperationResponse>>(emptyList())
    val failedOperations: StateFlow<List<ExternalOperationResponse>> = _failedOperations.asStateFlow()

    internal val _pendingOperations = MutableStateFlow<List<ExternalOperationResponse>>(emptyList())
    val pendingOperations: StateFlow<List<ExternalOperationResponse>> = _pendingOperations.asStateFlow()

    /**
     * Owner-section message, set by refreshScope on a load failure and by non-admin actions;
     * cleared by clearError or when the next non-admin action starts.
     */
    internal val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    /**
     * Shared by both sections; only outcome sets it, on success, and every action clears it when
     * it starts.
     */
    internal val _notice = MutableStateFlow<String?>(null)
    val notice: StateFlow<String?> = _notice.asStateFlow()

    /**
     * Set by failed admin loads, by admin actions and by confirmBridgeInstanceAction when the
     * staged action no longer matches the loaded instance.
     */
    internal val _adminError = MutableStateFlow<String?>(null)
    val adminError: StateFlow<String?> = _adminError.asStateFlow()

    /** The name of the action in progress; the screen is busy while it is set. */
    internal val _activeAction = MutableStateFlow<String?>(null)
    val activeAction: StateFlow<String?> = _activeAction.asStateFlow()

    /**
     * UNKNOWN until the first owner load; ALLOWED after a full success, DENIED after a 403 on the
     * listing; any other failure leaves it as it was.
     */
    internal val _ownerAccess = MutableStateFlow(ExternalOwnerIntegrationAccess.UNKNOWN)
    val ownerAccess: StateFlow<ExternalOwnerIntegrationAccess> = _ownerAccess.asStateFlow()

    /**
     * NOT_ADMIN after a 403 on the policy, ADMIN once the policy loads; other failures leave it
     * unchanged.
     */
    internal val _adminAccess = MutableStateFlow(ExternalProviderAdminAccess.UNKNOWN)
    val adminAccess: StateFlow<ExternalProviderAdminAccess> = _adminAccess.asStateFlow()

    /**
     * Written only by showPolicy, which also records the policy tag from the same response.
     */
    internal val _providerPolicy = MutableStateFlow<ExternalProviderPolicyResponse?>(null)
    val providerPolicy: StateFlow<ExternalProviderPolicyResponse?> = _providerPolicy.asStateFlow()

    /**
     * Fetched only after the policy succeeded, so it stays at its previous value when the policy
     * fails for a reason other than 403.
     */
    internal val _providerHealth = MutableStateFlow<ExternalProviderHealthResponse?>(null)
    val providerHealth: StateFlow<ExternalProviderHealthResponse?> = _providerHealth.asStateFlow()

    /** Sorted by status rank, then uuid; null until loaded. */
    internal val _bridgeInstances = MutableStateFlow<List<ExternalBridgeInstanceResponse>?>(null)
    val bridgeInstances: StateFlow<List<ExternalBridgeInstanceResponse>?> = _bridgeInstances.asStateFlow()

    /**
     * LOADING while refreshScope runs, then LOADED or ERROR depending only on the owner load;
     * admin failures never change it.
     */
    internal val _loadStatus = MutableStateFlow(ExternalIntegrationsLoadStatus.IDLE)
    val loadStatus: StateFlow<ExternalIntegrationsLoadStatus> = _loadStatus.asStateFlow()

    /**
     * The same flow as the user view model's; currentProjectId reads its project first.
     */
    val activeAccount: StateFlow<WorkspaceAccount?> = userViewModel.activeAccount

    /** Entity tags by resource: account or chat uuid, or [POLICY_TAG_KEY]. */
    private val entityTags = ConcurrentHashMap<String, String>()

    @Volatile
    private var scopeId: String? = null

    init {
        viewModelScope.launch {
            // If the block is still suspended when another id arrives, collectLatest cancels it,
            // so work begun for the previous account does not go on.
            userViewModel.activeAccountId.collectLatest { id ->
                scopeId = id
                // Tags are cleared before the reset so that no later write can send a tag that
                // belongs to the previous account's resources.
                entityTags.clear()
                resetForScope(id)
            }
        }
        // A full reload of the realtime feed means changes may have been missed.
        viewModelScope.launch {
            // A reload for any other owner key is ignored; refresh keeps the current lists visible
            // while the new data loads.
            eventsRepository.fullReloads.collect { ownerKey -> if (ownerKey == scopeId) refresh() }
        }
    }

    /** Loads everything of the current scope again, keeping what is shown until it arrives. */
    fun refresh() {
        // With no scope yet nothing is loaded.
        val scope = scopeId ?: return
        viewModelScope.launch { refreshScope(scope, resetVisibleState = false) }
    }

    /**
     * resetVisibleState true empties the owner lists before loading; false keeps them until they
     * are replaced. Admin state is not cleared here either way.
     */
    suspend fun refreshScope(scopeId: String, resetVisibleState: Boolean) {
        if (resetVisibleState) {
            _accounts.value = emptyList()
            _chats.value = emptyMap()
            _failedOperations.value = emptyList()
            _pendingOperations.value = emptyList()
        }
        _loadStatus.value = ExternalIntegrationsLoadStatus.LOADING
        // The owner load finishes before the admin load starts; both run in sequence in this
        // coroutine.
        val ownerFailure = refreshOwnerOutcome()
        refreshAdminOutcome()
        // If the scope changed during the loads, the method stops without touching _error or
        // _loadStatus, so the result for an old scope never marks the new one.
        if (this.scopeId != scopeId) return
        // A success does not clear an earlier error; only clearError or the next action does.
        ownerFailure?.let { _error.value = it }
        _loadStatus.value =
            if (ownerFailure == null) ExternalIntegrationsLoadStatus.LOADED else ExternalIntegrationsLoadStatus.ERROR
    }

    /**
     * Loads the accounts (each one on its own for its entity tag), their chats and the operations.
     * Returns the failure message, or null; a refusal (403) is not a failure but DENIED access.
     */
    suspend fun refreshOwnerIntegrations(): String? {
        // A 403 is not treated as a failure: access becomes DENIED, the owner lists are emptied
        // and null is returned, so refreshScope reports LOADED.
        val listed = when (val result = dataSource.listAccounts()) {
            is ApiResult.Success -> result.value
            is ApiResult.Error -> {
                if (result.error.kind != ApiErrorKind.FORBIDDEN) return failureMessage(result.error, LOAD_FAILED)
                _ownerAccess.value = ExternalOwnerIntegrationAccess.DENIED
                _accounts.value = emptyList()
                _chats.value = emptyMap()
                _failedOperations.value = emptyList()
                _pendingOperations.value = emptyList()
                return null
            }
        }
        // map is inline, so the return in the error branch leaves the whole method at the first
        // failing account, with no flow updated. Tags already remembered for earlier accounts are
        // kept.
        val accounts = listed.map { account ->
            when (val result = dataSource.getAccount(account.uuid)) {
                is ApiResult.Success -> result.value.also { rememberTag(it.uuid, result.metadata) }
                is ApiResult.Error -> return failureMessage(result.error, LOAD_FAILED)
            }
        }
        // Also inline with a non-local return. Keyed by account uuid, so if the same uuid appeared
        // twice, the later chat list would win.
        val chats = accounts.associate { account ->
            when (val result = dataSource.listChats(account.uuid)) {
                is ApiResult.Success -> account.uuid to result.value
                is ApiResult.Error -> return failureMessage(result.error, LOAD_FAILED)
            }
        }
        val operations = when (val result = dataSource.listOperations()) {
            is ApiResult.Success -> result.value
            is ApiResult.Error -> return failureMessage(result.error, LOAD_FAILED)
        }
        // Every flow is written only after every request succeeded, so the screen never mixes data
        // from a partial load.
        _ownerAccess.value = ExternalOwnerIntegrationAccess.ALLOWED
        _accounts.value = accounts
        _chats.value = chats
        // The comparison is exact and case-sensitive; any other status string, including an empty
        // one, counts as pending.
        _failedOperations.value = operations.filter { it.status == FAILED }
        _pendingOperations.value = operations.filter { it.status != FAILED }
        return null
    }

    /**
     * Loads the provider policy, health and bridge instances. A refusal of the policy (403) means
     * the user is no provider administrator. Returns the failure message, or null.
     */
    suspend fun refreshProviderAdmin(): String? {
        // Policy, then health, then bridges: each request is sent only after the one before it
        // succeeded, and the first error becomes the failure.
        val failure = when (val policy = fetchProviderPolicy()) {
            is ApiResult.Error -> if (policy.error.kind == ApiErrorKind.FORBIDDEN) {
                // A 403 clears all admin data and returns null without setting _adminError, since
                // a user who is not an administrator is a normal case.
                _adminAccess.value = ExternalProviderAdminAccess.NOT_ADMIN
                _providerPolicy.value = null
                _providerHealth.value = null
                _bridgeInstances.value = null
                return null
            } else {
                failureMessage(policy.error, ADMIN_LOAD_FAILED)
            }
            is ApiResult.Success -> {
                // The policy is shown and ADMIN set before health loads, so if health or bridges
                // fail the policy stays visible next to their earlier values.
                _adminAccess.value = ExternalProviderAdminAccess.ADMIN
                showPolicy(policy.value, policy.metadata)
                when (val health = fetchProviderHealth()) {
                    is ApiResult.Success -> {
                        _providerHealth.value = health.value
                        when (val bridges = fetchBridgeInstances()) {
                            is ApiResult.Success -> {
                                // The uuid comparator wraps the status comparator and is only
                                // consulted when the status ranks are equal.
                                _bridgeInstances.value = bridges.value.sortedWith(BridgeUuidTieBreakComparator(BridgeStatusComparator()))
                                null
                            }
                            is ApiResult.Error -> failureMessage(bridges.error, ADMIN_LOAD_FAILED)
                        }
                    }
                    is ApiResult.Error -> failureMessage(health.error, ADMIN_LOAD_FAILED)
                }
            }
        }
        // Set only when there is a failure; a successful load leaves an older admin error in
        // place.
        failure?.let { _adminError.value = it }
        return failure
    }

    fun clearError() {
        _error.value = null
    }

    fun clearAdminError() {
        _adminError.value = null
    }

    fun clearNotice() {
        _notice.value = null
    }

    /** Connects a new account; its default project is the current workspace project. */
    fun createAccount(
        serverUrl: String,
        email: String,
        apiKey: String,
        selectionMode: ExternalAccountSelectionMode,
        historyDepth: ExternalHistoryDepth,
    ) = runAction("create", invalid = INVALID_CREDENTIALS) {
        // Without a project the action ends with NO_PROJECT as its failure message, and nothing is
        // sent.
        val projectId = currentProjectId() ?: return@runAction NO_PROJECT
        // A fresh random UUID is generated on each call, so two create calls never share one.
        val request = CreateExternalAccountRequest(
            UUID.randomUUID().toString(), serverUrl, email, apiKey, selectionMode, historyDepth, projectId,
        )
        // The tag key is null because no tag exists yet for a new account, so a conflict has
        // nothing to drop.
        dataSource.createAccount(request).outcome(null, "Не удалось подключить аккаунт") { account, metadata ->
            rememberTag(account.uuid, metadata)
            "Аккаунт подключён"
        }
    }

    fun updateAccountSettings(
        account: ExternalAccountResponse,
        selectionMode: ExternalAccountSelectionMode,
        historyDepth: ExternalHistoryDepth,
    ) = runAction("update", invalid = INVALID_SETTINGS) {
        // The account's own default project is preferred; the current project is used only when
        // that is null.
        val projectId = account.settings.defaultProjectId ?: currentProjectId() ?: return@runAction NO_PROJECT
        // Without a remembered tag the action fails as STALE without a request; the reload that
        // runAction starts afterwards fetches each account again and records its tag, so a repeat
        // can succeed.
        val tag = entityTags[account.uuid] ?: return@runAction STALE
        val request = UpdateExternalAccountRequest(account.uuid, selectionMode, historyDepth, projectId, tag)
        dataSource.updateAccount(request).outcome(account.uuid, "Не удалось сохранить настройки") { updated, metadata ->
            rememberTag(updated.uuid, metadata)
            "Настройки сохранены"
        }
    }

    fun reconnectAccount(
        account: ExternalAccountResponse,
        serverUrl: String,
        email: String,
        apiKey: String,
    ) = runAction("reconnect", invalid = INVALID_CREDENTIALS) {
        // Same rule as updateAccountSettings: no remembered tag means STALE and no request.
        val tag = entityTags[account.uuid] ?: return@runAction STALE
        val request = ReconnectExternalAccountRequest(account.uuid, serverUrl, email, apiKey, tag)
        dataSource.reconnectAccount(request).outcome(account.uuid, "Не удалось переподключить аккаунт") { updated, metadata ->
            rememberTag(updated.uuid, metadata)
            "Аккаунт переподключён"
        }
    }

    fun disconnectAccount(account: ExternalAccountResponse) = runAction("disconnect") {
        // Disconnect is a conditional write, so it needs the tag from the last account answer.
        val tag = entityTags[account.uuid] ?: return@runAction STALE
        dataSource.disconnectAccount(DisconnectExternalAccountRequest(account.uuid, tag))
            .outcome(account.uuid, "Не удалось отключить аккаунт") { updated, metadata ->
                rememberTag(updated.uuid, metadata)
                "Аккаунт отключён"
            }
    }

    fun deleteAccount(account: ExternalAccountResponse) = runAction("delete") {
        // Delete sends no tag; on success the account's tag is removed, and a conflict removes it
        // through outcome.
        dataSource.deleteAccount(DeleteExternalAccountRequest(account.uuid))
            .outcome(account.uuid, "Не удалось удалить аккаунт") { _, _ ->
                entityTags.remove(account.uuid)
                "Аккаунт удалён"
            }
    }

    /** Selects the chat into the current project. */
    fun selectChat(chat: ExternalChatResponse) = runAction("select") {
        val projectId = currentProjectId() ?: return@runAction NO_PROJECT
        // Selection sends no tag, but the tag in the answer is remembered and used by a later
        // moveChatHere.
        dataSource.selectChat(SelectExternalChatRequest(chat.uuid, projectId))
            .outcome(chat.uuid, "Не удалось выбрать чат") { selected, metadata ->
                rememberTag(selected.uuid, metadata)
                "Чат выбран"
            }
    }

    fun deselectChat(chat: ExternalChatResponse) = runAction("deselect") {
        // Deselection sends no tag; the tag in the answer replaces any remembered one for the
        // chat.
        dataSource.deselectChat(DeselectExternalChatRequest(chat.uuid))
            .outcome(chat.uuid, "Не удалось убрать чат") { deselected, metadata ->
                rememberTag(deselected.uuid, metadata)
                "Чат убран из проекта"
            }
    }

    /** Moves a chat that is selected into another project into the current one. */
    fun moveChatHere(chat: ExternalChatResponse) = runAction("move") {
        val projectId = currentProjectId() ?: return@runAction NO_PROJECT
        // The chat listing records no tags, so when none is remembered the chat is fetched on its
        // own. An answer without an entity tag ends as STALE, and a fetch error gives its own
        // message.
        val tag = entityTags[chat.uuid] ?: when (val current = dataSource.getChat(chat.uuid)) {
            is ApiResult.Success -> current.metadata.entityTag?.also { entityTags[chat.uuid] = it } ?: return@runAction STALE
            is ApiResult.Error -> return@runAction failureMessage(current.error, "Не удалось перенести чат")
        }
        // A conflict here drops the chat's tag, so the next attempt fetches the chat again for a
        // fresh one.
        dataSource.moveChat(MoveExternalChatRequest(chat.uuid, projectId, tag))
            .outcome(chat.uuid, "Не удалось перенести чат") { moved, metadata ->
                rememberTag(moved.uuid, metadata)
                "Чат перенесён в этот проект"
            }
    }

    /**
     * Sends the operation again. confirmDuplicateRisk is true only after the user agreed to a retry
     * that may duplicate what already reached the provider.
     */
    fun retryOperation(operation: ExternalOperationResponse, confirmDuplicateRisk: Boolean) = runAction("retry") {
        // The tag key is null: operations have no remembered tag for a conflict to drop.
        dataSource.retryOperation(RetryExternalOperationRequest(operation.uuid, confirmDuplicateRisk))
            .outcome(null, "Не удалось повторить операцию") { _, _ -> "Операция поставлена в очередь" }
    }

    fun discardOperation(operation: ExternalOperationResponse) = runAction("discard") {
        dataSource.discardOperation(DiscardExternalOperationRequest(operation.uuid))
            .outcome(null, "Не удалось отменить операцию") { _, _ -> "Операция отменена" }
    }

    /**
     * admin = true routes the failure to _adminError, and only _adminError is cleared when the
     * action starts.
     */
    fun changeBridgeInstanceStatus(instance: ExternalBridgeInstanceResponse, action: ExternalBridgeInstanceAction) =
        runAction("bridge", admin = true) {
            dataSource.changeBridgeInstanceStatus(ChangeExternalBridgeInstanceStatusRequest(instance.uuid, action))
                .outcome(null, "Не удалось изменить состояние моста") { _, _ -> "Состояние моста изменено" }
        }

    /**
     * Runs a bridge action staged for confirmation (uuid, revision and action path), but only while
     * the instance is still at that revision; otherwise the admin sees that it changed.
     */
    fun confirmBridgeInstanceAction(instanceUuid: String, revision: Int, actionPath: String) {
        // Looks only in the list already loaded; while it is null, the instance is null too.
        val instance = _bridgeInstances.value?.firstOrNull { it.uuid == instanceUuid }
        // The action is found by comparing the staged path with each entry's path; an unknown path
        // gives null.
        val action = ExternalBridgeInstanceAction.entries.firstOrNull { it.path == actionPath }
        // Any mismatch gives STALE and a reload; for example, a staging at revision 3 while the
        // loaded instance is now at revision 4 sends nothing.
        if (instance == null || action == null || instance.revision != revision) {
            _adminError.value = STALE
            refresh()
            return
        }
        // This still passes through runAction, so it is dropped while another action runs.
        changeBridgeInstanceStatus(instance, action)
    }

    /** customCaCertificatesPem null removes the custom CA. */
    fun updateProviderPolicy(enabled: Boolean, limits: ExternalProviderLimits, customCaCertificatesPem: List<String>?) =
        runAction("policy", admin = true, invalid = INVALID_POLICY) {
            // The tag comes from showPolicy during the admin load or an earlier policy write.
            val tag = entityTags[POLICY_TAG_KEY] ?: return@runAction STALE
            dataSource.updateProviderPolicy(UpdateExternalProviderPolicyRequest(enabled, limits, customCaCertificatesPem, tag))
                .outcome(POLICY_TAG_KEY, "Не удалось сохранить политику") { policy, metadata ->
                    showPolicy(policy, metadata)
                    "Политика сохранена"
                }
        }

    /**
     * Suspension sends no tag, yet its answer shows the new policy and records its tag; a conflict
     * drops the policy tag.
     */
    fun changeProviderSuspension(action: ExternalProviderSuspensionAction) = runAction("suspension", admin = true) {
        dataSource.changeProviderSuspension(ChangeExternalProviderSuspensionRequest(action))
            .outcome(POLICY_TAG_KEY, "Не удалось изменить состояние провайдера") { policy, metadata ->
                showPolicy(policy, metadata)
                if (action == ExternalProviderSuspensionAction.SUSPEND) "Провайдер приостановлен" else "Провайдер возобновлён"
            }
    }

    /**
     * Runs [action] unless another one runs. Its message is the failure (null on success); invalid
     * input (the request classes refuse it when built) gives [invalid] and sends nothing. The data
     * is loaded again afterwards.
     */
    private fun runAction(
        name: String,
        admin: Boolean = false,
        invalid: String = INVALID_INPUT,
        action: suspend () -> String?,
    ) {
        // A call made while another action is running is dropped without any message.
        if (_activeAction.value != null) return
        // Admin actions report to _adminError and all others to _error; only the chosen flow is
        // cleared below.
        val errors = if (admin) _adminError else _error
        _activeAction.value = name
        errors.value = null
        _notice.value = null
        viewModelScope.launch {
            try {
                // The inner try covers only the action, so the IllegalArgumentException that
                // request classes throw on invalid input becomes the invalid message.
                val failure = try {
                    action()
                } catch (_: IllegalArgumentException) {
                    errors.value = invalid
                    // Leaving the launch skips the reload, but the outer finally still clears the
                    // busy state.
                    return@launch
                }
                // The failure is set before the reload and stays in place after it.
                failure?.let { errors.value = it }
                // The reload runs after both success and failure, for the scope current at that
                // moment, which may differ from the scope in which the action started; with no
                // scope it is skipped.
                scopeId?.let { refreshScope(it, resetVisibleState = false) }
            } finally {
                // finally also runs when the coroutine is cancelled, so the screen does not stay
                // busy.
                _activeAction.value = null
            }
        }
    }

    /** The notice of a success, after [onSuccess]; a failure gives its message and forgets a stale tag. */
    private inline fun <T> ApiResult<T, ApiError>.outcome(
        tagKey: String?,
        failure: String,
        onSuccess: (T, ApiResponseMetadata) -> String,
    ): String? = when (this) {
        is ApiResult.Success -> {
            // The notice is set here, inside the action, before runAction reloads.
            _notice.value = onSuccess(value, metadata)
            null
        }
        is ApiResult.Error -> {
            // Only a conflict drops the tag, and only when a key was given; other errors keep it.
            if (error.kind == ApiErrorKind.CONFLICT && tagKey != null) entityTags.remove(tagKey)
            failureMessage(error, failure)
        }
    }

    /**
     * If the answer carries no entity tag, the previous policy tag is kept.
     */
    private fun showPolicy(policy: ExternalProviderPolicyResponse, metadata: ApiResponseMetadata) {
        _providerPolicy.value = policy
        metadata.entityTag?.let { entityTags[POLICY_TAG_KEY] = it }
    }

    /**
     * A missing tag in the answer leaves the remembered one unchanged.
     */
    private fun rememberTag(key: String, metadata: ApiResponseMetadata) {
        metadata.entityTag?.let { entityTags[key] = it }
    }

    /**
     * The active account's project wins; the user view model's project is the fallback, and null
     * when both are missing.
     */
    private fun currentProjectId(): String? = activeAccount.value?.projectId ?: userViewModel.projectId.value

    /**
     * Connection kinds and CONFLICT ignore the given failure text. VALIDATION appends the server
     * message when there is one: failure "X" with message "bad" gives "X: bad". Unlisted kinds
     * give the failure text alone.
     */
    private fun failureMessage(error: ApiError, failure: String): String = when (error.kind) {
        ApiErrorKind.CONFLICT -> STALE
        ApiErrorKind.NETWORK, ApiErrorKind.TIMEOUT -> "Сервер недоступен"
        ApiErrorKind.ACCOUNT_CHANGED -> "Активный аккаунт сменился"
        ApiErrorKind.FORBIDDEN -> "$failure: недостаточно прав"
        ApiErrorKind.VALIDATION -> error.message?.let { "$failure: $it" } ?: failure
        else -> failure
    }

    private companion object {
        /**
         * Stored in the same map as account and chat uuids.
         */
        const val POLICY_TAG_KEY = "provider-policy:zulip"
        /**
         * Compared exactly with each operation's status to split failed operations from pending
         * ones.
         */
        const val FAILED = "failed"
        const val LOAD_FAILED = "Не удалось загрузить внешние интеграции"
        const val ADMIN_LOAD_FAILED = "Не удалось загрузить настройки провайдера"
        /**
         * Used for conflicts, for a missing tag and for a staged bridge action that no longer
         * matches.
         */
        const val STALE = "Данные изменились на сервере. Список обновлён, повторите действие."
        const val NO_PROJECT = "Не выбран проект рабочего пространства"
        const val INVALID_INPUT = "Проверьте введённые данные"
        const val INVALID_CREDENTIALS = "Укажите адрес сервера https://…, один e-mail и API-ключ без пробелов"
        const val INVALID_SETTINGS = "Проверьте настройки аккаунта"
        /**
         * Shown when building the policy request throws IllegalArgumentException.
         */
        const val INVALID_POLICY = "Лимиты должны быть от 1 до 100000, сертификаты — в формате PEM"
    }
}
