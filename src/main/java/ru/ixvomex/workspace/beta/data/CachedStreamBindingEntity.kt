package ru.ixvomex.workspace.beta.data

/**
 * Two instances with identical payload bytes but separate arrays are unequal.
 */
internal data class CachedStreamBindingEntity(
    val ownerKeyHash: String,
    val uuid: String,
    val streamUuid: String,
    val position: Int,
    val encryptedPayload: ByteArray,
    val cachedAtMillis: Long,
)
