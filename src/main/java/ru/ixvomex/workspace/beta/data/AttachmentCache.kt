package ru.ixvomex.workspace.beta.data

import java.io.File

/** The most that the opened attachments of one account may take in the cache: 100 MiB. */
const val MAX_ACCOUNT_ATTACHMENT_CACHE_BYTES: Long = 100L * 1024 * 1024

/** Where the attachments that an account opened are kept, below the app's cache folder. */
fun accountAttachmentCacheDirectory(cacheDir: File, ownerKey: String): File =
    File(File(cacheDir, "attachments"), workspaceStorageKey(ownerKey))

fun accountAttachmentCacheSizeBytes(cacheDir: File, ownerKey: String): Long =
    accountAttachmentCacheDirectory(cacheDir, ownerKey).walkTopDown().filter { it.isFile }.sumOf { it.length() }

/** False when some file could not be deleted. */
fun clearAccountAttachmentCache(cacheDir: File, ownerKey: String): Boolean =
    accountAttachmentCacheDirectory(cacheDir, ownerKey).deleteRecursively()

/**
 * Deletes the least recently written files of [directory] until [incomingBytes] more fit in
 * [MAX_ACCOUNT_ATTACHMENT_CACHE_BYTES].
 */
fun pruneAttachmentCache(directory: File, incomingBytes: Int) {
    val files = directory.listFiles()?.filter { it.isFile }?.sortedBy { it.lastModified() }.orEmpty()
    var total = files.sumOf { it.length() } + incomingBytes
    for (file in files) {
        if (total <= MAX_ACCOUNT_ATTACHMENT_CACHE_BYTES) break
        val size = file.length()
        if (file.delete()) total -= size
    }
}

/** A name that stays inside the cache folder: letters, digits, dots, spaces, '-' and '_' only, no leading dot. */
fun safeLocalFileName(name: String): String =
    name.replace(Regex("[^\\p{L}\\p{N}._ -]"), "_").trimStart('.').take(120).ifBlank { "file" }
