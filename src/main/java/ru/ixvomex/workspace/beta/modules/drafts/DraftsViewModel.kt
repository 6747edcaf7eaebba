package ru.ixvomex.workspace.beta.modules.drafts

import android.content.Context
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.ixvomex.workspace.beta.UserViewModel
import ru.ixvomex.workspace.beta.data.ConversationStateStore
import ru.ixvomex.workspace.beta.data.PersistedComposerDraft
import ru.ixvomex.workspace.beta.data.PersistedConversationState
import ru.ixvomex.workspace.beta.data.PersistedDraftConflict
import ru.ixvomex.workspace.beta.data.PersistedDraftSyncStatus
import ru.ixvomex.workspace.beta.data.conversationKey
import ru.ixvomex.workspace.beta.data.remote.ApiErrorKind
import ru.ixvomex.workspace.beta.data.remote.ApiResult
import ru.ixvomex.workspace.beta.data.remote.WorkspaceAPIClient
import ru.ixvomex.workspace.beta.data.remote.dto.CreateDraftRequest
import ru.ixvomex.workspace.beta.data.remote.dto.DeleteDraftRequest
import ru.ixvomex.workspace.beta.data.remote.dto.DraftResponse
import ru.ixvomex.workspace.beta.data.remote.dto.DraftsRequest
import ru.ixvomex.workspace.beta.data.remote.dto.UpdateDraftRequest
import ru.ixvomex.workspace.beta.data.remote.performRequest

/** Where a stored draft belongs, as the conversation that wrote it named it. */
data class DraftRoute(val chatTitle: String?, val topicName: String?, val isDirectMessages: Boolean)

/** A draft as this device stores it, under [conversationKey] of the ConversationStateStore. */
data class DraftLocalState(val conversationKey: String, val state: PersistedConversationState, val route: DraftRoute?)

/** One conversation's draft: the copy stored here, the server's, or both. */
data class DraftListItem(
    val key: String,
    val streamUuid: String,
    val topicUuid: String,
    val text: String,
    val attachmentCount: Int,
    val syncStatus: PersistedDraftSyncStatus,
    val conflict: PersistedDraftConflict?,
    val localState: DraftLocalState?,
    val serverDraft: DraftResponse?,
)

/** busyKeys: the drafts (by [DraftListItem.key]) that an action is working on. */
data class DraftsUiState(
    val items: List<DraftListItem> = emptyList(),
    val isLoading: Boolean = true,
    val error: String? = null,
    val busyKeys: Set<String> = emptySet(),
)

/**
 * The account's drafts: those in [conversationStateStore] (newest first), then the server's drafts
 * of other conversations. Deletes them here and on the server, sends a draft whose sync failed, and
 * settles a conflict with the server's copy either way.
 */
class DraftsViewModel(
    private val client: WorkspaceAPIClient,
    private val userViewModel: UserViewModel,
    private val conversationStateStore: ConversationStateStore,
    private val context: Context,
) : ViewModel() {
    private val _uiState = MutableStateFlow(DraftsUiState())
    val uiState: StateFlow<DraftsUiState> = _uiState.asStateFlow()

    init {
        viewModelScope.launch {
            userViewModel.activeAccountId.collectLatest { if (it != null) load() }
        }
    }

    /** Lists the drafts again: the drafts screen is back in view, and a conversation may have changed one. */
    fun reload() {
        viewModelScope.launch { load() }
    }

    private suspend fun ownerKey(): String? = userViewModel.repo.activeCredentialSnapshot().ownerKey

    private suspend fun load() {
        val owner = ownerKey() ?: return
        val local = conversationStateStore.index(owner).mapNotNull { entry ->
            conversationStateStore.read(owner, entry.conversationKey)
                ?.takeIf { it.draft != PersistedComposerDraft() || it.serverDraftUuid != null }
                ?.let { DraftLocalState(entry.conversationKey, it, DraftRoute(it.chatName.ifBlank { null }, it.topicName, it.isDirectMessages)) }
        }
        val server = client.performRequest(DraftsRequest())
        val remote = (server as? ApiResult.Success)?.value.orEmpty()
        val items = local.map { stored ->
            val state = stored.state
            DraftListItem(
                key = stored.conversationKey,
                streamUuid = state.streamUuid,
                topicUuid = state.topicUuid.orEmpty(),
                text = state.draft.text,
                attachmentCount = state.draft.attachments.size,
                syncStatus = state.draftSyncStatus,
                conflict = state.draftConflict,
                localState = stored,
                serverDraft = remote.firstOrNull { it.uuid == state.serverDraftUuid },
            )
        } + remote.filter { draft ->
            local.none { it.state.serverDraftUuid == draft.uuid || it.conversationKey == conversationKey(draft.streamUuid, draft.topicUuid) }
        }.map { draft ->
            DraftListItem(
                key = conversationKey(draft.streamUuid, draft.topicUuid),
                streamUuid = draft.streamUuid,
                topicUuid = draft.topicUuid,
                text = draft.payload.content,
                attachmentCount = 0,
                syncStatus = PersistedDraftSyncStatus.SAVED,
                conflict = null,
                localState = null,
                serverDraft = draft,
            )
        }
        _uiState.update {
            it.copy(items = items, isLoading = false, error = if (server is ApiResult.Error) "Черновики с сервера недоступны" else null)
        }
    }

    /** Runs [action] for [draft] unless one already runs for it; its result is the error to show, or null. */
    private fun act(draft: DraftListItem, action: suspend (ownerKey: String) -> String?) {
        if (draft.key in _uiState.value.busyKeys) return
        _uiState.update { it.copy(busyKeys = it.busyKeys + draft.key) }
        viewModelScope.launch {
            val owner = ownerKey()
            val error = if (owner == null) "Активный аккаунт недоступен" else action(owner)
            load()
            _uiState.update { it.copy(busyKeys = it.busyKeys - draft.key, error = error ?: it.error) }
        }
    }

    /** The state stored for [draft] now (not the listed one, which the conversation may have changed). */
    private suspend fun stored(ownerKey: String, draft: DraftListItem): PersistedConversationState? =
        draft.localState?.let { conversationStateStore.read(ownerKey, it.conversationKey) }

    fun deleteDraft(draft: DraftListItem) = act(draft) { owner ->
        val state = stored(owner, draft)
        val uuid = state?.serverDraftUuid ?: draft.serverDraft?.uuid
        val tag = if (state != null) state.draftConflict?.serverEntityTag ?: state.serverEntityTag else draft.serverDraft?.entityTag
        if (uuid != null && tag != null) {
            val result = client.performRequest(DeleteDraftRequest(uuid, tag))
            if (result is ApiResult.Error && result.error.kind != ApiErrorKind.NOT_FOUND) return@act "Не удалось удалить черновик"
        }
        if (state != null) {
            // The conversation's outbox stays; a state left with nothing is removed by write.
            conversationStateStore.write(
                owner,
                draft.localState!!.conversationKey,
                state.copy(
                    draft = PersistedComposerDraft(),
                    draftSyncStatus = PersistedDraftSyncStatus.LOCAL,
                    serverDraftUuid = null,
                    serverEntityTag = null,
                    draftConflict = null,
                ),
            )
            deleteOwnCopies(state)
        }
        null
    }

    /** Sends the stored draft again: a change of the server's copy, or a new one when it has none. */
    fun retryDraft(draft: DraftListItem) = act(draft) { owner ->
        val state = stored(owner, draft) ?: return@act null
        val key = draft.localState!!.conversationKey
        val uuid = state.serverDraftUuid
        val tag = state.serverEntityTag
        val result = if (uuid != null && tag != null) {
            client.performRequest(UpdateDraftRequest(uuid, tag, state.draft.text))
        } else {
            client.performRequest(CreateDraftRequest(state.streamUuid, state.topicUuid.orEmpty(), state.draft.text))
        }
        when {
            result is ApiResult.Success -> {
                conversationStateStore.write(owner, key, state.saved(result.value))
                null
            }
            (result as ApiResult.Error).error.httpStatusCode == 412 -> {
                // Changed elsewhere since this device saved it: keep both until the user picks one.
                val current = (client.performRequest(DraftsRequest()) as? ApiResult.Success)?.value?.firstOrNull { it.uuid == uuid }
                    ?: return@act "Не удалось сохранить черновик"
                conversationStateStore.write(
                    owner,
                    key,
                    state.copy(
                        draftSyncStatus = PersistedDraftSyncStatus.CONFLICT,
                        draftConflict = PersistedDraftConflict(current.payload.content, current.entityTag, current.revision, current.updatedAt),
                    ),
                )
                null
            }
            else -> {
                conversationStateStore.write(owner, key, state.copy(draftSyncStatus = PersistedDraftSyncStatus.FAILED))
                "Не удалось сохранить черновик"
            }
        }
    }

    /** Settles a conflict with the server's text, which then is also the draft here. */
    fun acceptServerVersion(draft: DraftListItem) = act(draft) { owner ->
        val state = stored(owner, draft) ?: return@act null
        val conflict = state.draftConflict ?: return@act null
        conversationStateStore.write(
            owner,
            draft.localState!!.conversationKey,
            state.copy(
                draft = state.draft.copy(text = conflict.serverContent),
                draftSyncStatus = PersistedDraftSyncStatus.SAVED,
                serverEntityTag = conflict.serverEntityTag,
                draftConflict = null,
            ),
        )
        null
    }

    /** Settles a conflict with this device's text, written over the server's copy it was shown. */
    fun keepLocalVersion(draft: DraftListItem) = act(draft) { owner ->
        val state = stored(owner, draft) ?: return@act null
        val conflict = state.draftConflict ?: return@act null
        val uuid = state.serverDraftUuid ?: return@act null
        when (val result = client.performRequest(UpdateDraftRequest(uuid, conflict.serverEntityTag, state.draft.text))) {
            is ApiResult.Success -> {
                conversationStateStore.write(owner, draft.localState!!.conversationKey, state.saved(result.value))
                null
            }
            is ApiResult.Error -> "Не удалось сохранить черновик"
        }
    }

    /**
     * The storage key under which the conversation finds [draft]: its own, or, for a draft only on
     * the server, the key it is copied to here first.
     */
    suspend fun storageSlot(draft: DraftListItem): String? {
        draft.localState?.let { return it.conversationKey }
        val remote = draft.serverDraft ?: return null
        val owner = ownerKey() ?: return null
        val key = conversationKey(remote.streamUuid, remote.topicUuid)
        conversationStateStore.write(
            owner,
            key,
            PersistedConversationState(
                streamUuid = remote.streamUuid,
                topicUuid = remote.topicUuid,
                draft = PersistedComposerDraft(text = remote.payload.content),
                draftSyncStatus = PersistedDraftSyncStatus.SAVED,
                serverDraftUuid = remote.uuid,
                serverEntityTag = remote.entityTag,
                updatedAtMillis = System.currentTimeMillis(),
            ),
        )
        return key
    }

    private fun PersistedConversationState.saved(remote: DraftResponse) = copy(
        draftSyncStatus = PersistedDraftSyncStatus.SAVED,
        serverDraftUuid = remote.uuid,
        serverEntityTag = remote.entityTag,
        draftConflict = null,
    )

    /** Deletes the draft's attachments that are copies in this app's files (such as shared files). */
    private fun deleteOwnCopies(state: PersistedConversationState) {
        val own = context.filesDir.canonicalPath + File.separator
        state.draft.attachments
            .mapNotNull { attachment -> Uri.parse(attachment.uri).takeIf { it.scheme == "file" }?.path?.let(::File) }
            .filter { it.canonicalPath.startsWith(own) }
            .forEach { it.delete() }
    }
}
