/*
 * Saves a downloaded attachment into this account's attachment cache directory and returns the
 * written file, creating the directory and pruning the cache first.
 */
package ru.ixvomex.workspace.beta.modules.chatdialog

import android.content.Context

import java.io.File
import java.io.IOException

import ru.ixvomex.workspace.beta.data.accountAttachmentCacheDirectory
import ru.ixvomex.workspace.beta.data.pruneAttachmentCache
import ru.ixvomex.workspace.beta.data.safeLocalFileName
import ru.ixvomex.workspace.beta.data.remote.ApiError
import ru.ixvomex.workspace.beta.data.remote.ApiResult

internal suspend fun ChatDialogViewModel.openAttachmentFile(
    appContext: Context,
    accountOwnerKey: String,
    response: ApiResult<ByteArray, ApiError>,
    attachment: WorkspaceAttachment
): File {
    val cacheDir = accountAttachmentCacheDirectory(appContext.cacheDir, accountOwnerKey)
    // A missing directory that mkdirs cannot create stops the open with an IOException.
    if (!cacheDir.exists() && !cacheDir.mkdirs()) {
        throw IOException("Attachment cache is unavailable")
    }
    // Callers must pass a Success result, or the cast throws.
    val bytes = (response as ApiResult.Success).value
    // Pruning runs before the write and is given the size of the bytes about to be stored.
    pruneAttachmentCache(cacheDir, incomingBytes = bytes.size)
    // take(8) keeps up to eight uuid characters, or the whole uuid if shorter.
    val file = File(cacheDir, "${attachment.uuid.take(8)}-${safeLocalFileName(attachment.fileName)}")
    file.writeBytes(bytes)
    return file
}
