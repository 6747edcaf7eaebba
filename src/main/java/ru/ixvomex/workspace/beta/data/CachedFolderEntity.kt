package ru.ixvomex.workspace.beta.data

/**
 * Generated equals and hashCode compare encryptedPayload by array reference, not contents.
 */
internal data class CachedFolderEntity(
    val ownerKeyHash: String,
    val uuid: String,
    val position: Int,
    val encryptedPayload: ByteArray,
    val cachedAtMillis: Long,
)
