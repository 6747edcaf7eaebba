/*
 * Room row for one cached stream binding, linking a stream uuid to an encrypted payload, position
 * and caching time.
 */
package ru.ixvomex.workspace.beta.data

import androidx.room.ColumnInfo
import androidx.room.Entity

/**
 * Only the owner key hash and binding uuid form the key, so a stream uuid may appear in several
 * rows.
 */
@Entity(tableName = "cached_stream_bindings", primaryKeys = ["owner_key_hash", "uuid"])
internal data class CachedStreamBindingEntity(
    @ColumnInfo(name = "owner_key_hash")
    val ownerKeyHash: String,
    val uuid: String,
    @ColumnInfo(name = "stream_uuid")
    val streamUuid: String,
    val position: Int,
    @ColumnInfo(name = "encrypted_payload")
    val encryptedPayload: ByteArray,
    @ColumnInfo(name = "cached_at_millis")
    val cachedAtMillis: Long,
)
