package ru.ixvomex.workspace.beta.modules.share

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import java.io.File
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.ixvomex.workspace.beta.data.ApiKeyRepository
import ru.ixvomex.workspace.beta.data.ConversationStateStore
import ru.ixvomex.workspace.beta.data.PersistedAttachment
import ru.ixvomex.workspace.beta.data.PersistedConversationState
import ru.ixvomex.workspace.beta.data.PersistedDraftSyncStatus
import ru.ixvomex.workspace.beta.data.conversationKey
import ru.ixvomex.workspace.beta.data.workspaceStorageKey

/** How committing a share to a draft ended: saved, or refused with a message for the dialog. */
internal sealed interface IncomingShareCommitResult {
    data object Accepted : IncomingShareCommitResult

    data class Rejected(val message: String) : IncomingShareCommitResult
}

/**
 * Copies the shared files into the account's storage, then adds the shared text and the copies to
 * the draft of [destination]'s conversation (key [conversationKey] of its stream and topic).
 * Nothing is saved when a file can't be read or the active account changed meanwhile; the copies
 * made so far are deleted then.
 */
internal suspend fun commitIncomingShareToDraft(
    context: Context,
    request: IncomingShareRequest,
    ownerKey: String,
    destination: IncomingShareDraftTarget,
    repo: ApiKeyRepository,
    conversationStateStore: ConversationStateStore,
): IncomingShareCommitResult {
    val staged = try {
        withContext(Dispatchers.IO) { stageIncomingShare(context, request, ownerKey) }
    } catch (e: IOException) {
        return IncomingShareCommitResult.Rejected((e as? IncomingShareException)?.userMessage ?: "Не удалось прочитать файл")
    }
    if (!repo.isActiveCredentialOwner(ownerKey)) {
        staged.createdFiles.forEach(File::delete)
        return IncomingShareCommitResult.Rejected("Активный аккаунт изменился")
    }
    val key = conversationKey(destination.streamUuid, destination.topicUuid)
    val state = conversationStateStore.read(ownerKey, key) ?: PersistedConversationState(streamUuid = destination.streamUuid)
    val draft = state.draft
    conversationStateStore.write(
        ownerKey,
        key,
        state.copy(
            topicUuid = destination.topicUuid,
            chatName = destination.chatTitle,
            topicName = destination.topicName,
            isDirectMessages = destination.isDirectMessages,
            draft = draft.copy(
                text = listOf(draft.text, request.text).filter { it.isNotBlank() }.joinToString("\n"),
                attachments = draft.attachments + staged.attachments,
            ),
            // A conflict stays to be resolved; any other draft is now a local change to sync.
            draftSyncStatus = if (state.draftSyncStatus == PersistedDraftSyncStatus.CONFLICT) state.draftSyncStatus else PersistedDraftSyncStatus.LOCAL,
            updatedAtMillis = System.currentTimeMillis(),
        ),
    )
    return IncomingShareCommitResult.Accepted
}

/** The account's folder of shared files, below the app's files (not the cache, which is pruned). */
internal fun incomingShareDirectory(context: Context, ownerKey: String): File =
    File(File(context.filesDir, "shared"), workspaceStorageKey(ownerKey))

private fun stageIncomingShare(context: Context, request: IncomingShareRequest, ownerKey: String): StagedIncomingShare {
    val resolver = context.contentResolver
    val createdFiles = mutableListOf<File>()
    try {
        val attachments = request.attachmentUris.map { uri ->
            val metadata = incomingUriMetadata(resolver, uri, request.declaredMimeType)
            val file = File(incomingShareDirectory(context, ownerKey).apply { mkdirs() }, UUID.randomUUID().toString())
            createdFiles += file
            try {
                val input = resolver.openInputStream(uri) ?: throw IOException("no stream")
                input.use { source -> file.outputStream().use { source.copyTo(it) } }
            } catch (e: IOException) {
                throw IncomingShareException("Не удалось прочитать файл ${metadata.fileName}")
            } catch (e: SecurityException) {
                throw IncomingShareException("Нет доступа к файлу ${metadata.fileName}")
            }
            PersistedAttachment(
                uri = Uri.fromFile(file).toString(),
                fileName = metadata.fileName,
                contentType = metadata.contentType,
                sizeBytes = metadata.sizeBytes ?: file.length(),
            )
        }
        return StagedIncomingShare(attachments, createdFiles)
    } catch (e: IOException) {
        createdFiles.forEach(File::delete)
        throw e
    }
}

/** Name and size as the sender's provider reports them, else the URI's last segment and unknown. */
private fun incomingUriMetadata(resolver: ContentResolver, uri: Uri, declaredMimeType: String?): IncomingUriMetadata {
    var name: String? = null
    var size: Long? = null
    runCatching {
        resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) {
                val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                val sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE)
                if (nameIndex >= 0 && !cursor.isNull(nameIndex)) name = cursor.getString(nameIndex)
                if (sizeIndex >= 0 && !cursor.isNull(sizeIndex)) size = cursor.getLong(sizeIndex)
            }
        }
    }
    return IncomingUriMetadata(
        fileName = name?.takeIf { it.isNotBlank() } ?: uri.lastPathSegment ?: "file",
        // A wildcard type ("image/*") declared for the whole share says nothing exact of one file.
        contentType = runCatching { resolver.getType(uri) }.getOrNull()
            ?: declaredMimeType?.takeIf { '*' !in it }
            ?: "application/octet-stream",
        sizeBytes = size,
    )
}
