package ru.ixvomex.workspace.beta.data

/**
 * Unlike the others, this has no uuid or position, only kind; payload equality is by reference.
 */
internal data class CachedTimelineEntity(
    val ownerKeyHash: String,
    val kind: String,
    val encryptedPayload: ByteArray,
    val cachedAtMillis: Long,
)
