package ru.ixvomex.workspace.beta.data

/**
 * Copying shares the encryptedPayload array, so mutating it affects both copies.
 */
internal data class CachedStreamEntity(
    val ownerKeyHash: String,
    val uuid: String,
    val position: Int,
    val encryptedPayload: ByteArray,
    val cachedAtMillis: Long,
)
