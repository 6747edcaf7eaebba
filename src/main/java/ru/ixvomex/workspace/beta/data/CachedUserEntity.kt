package ru.ixvomex.workspace.beta.data

import androidx.room.ColumnInfo
import androidx.room.Entity

/**
 * One cached user; position is its index in the snapshot's user list. Equality compares
 * encryptedPayload by array reference.
 */
@Entity(tableName = "cached_users", primaryKeys = ["owner_key_hash", "uuid"])
internal data class CachedUserEntity(
    @ColumnInfo(name = "owner_key_hash")
    val ownerKeyHash: String,
    val uuid: String,
    val position: Int,
    @ColumnInfo(name = "encrypted_payload")
    val encryptedPayload: ByteArray,
    @ColumnInfo(name = "cached_at_millis")
    val cachedAtMillis: Long,
)
