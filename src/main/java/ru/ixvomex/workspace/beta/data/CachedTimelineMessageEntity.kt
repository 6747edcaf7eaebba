package ru.ixvomex.workspace.beta.data

/**
 * Generated equals and hashCode compare encryptedPayload by array reference, so copies with equal
 * bytes differ.
 */
data class CachedTimelineMessageEntity(
    val ownerKeyHash: String,
    val kind: String,
    val uuid: String,
    val streamUuid: String,
    val topicUuid: String,
    val position: Int,
    val createdAtMillis: Long,
    val updatedAtMillis: Long,
    val encryptedPayload: ByteArray,
    val cachedAtMillis: Long,
)
