/*
 * Room row for one cached stream, storing its encrypted payload, position and caching time in
 * milliseconds.
 */
package ru.ixvomex.workspace.beta.data

import androidx.room.ColumnInfo
import androidx.room.Entity

/**
 * Rows are unique per owner key hash and uuid.
 */
@Entity(tableName = "cached_streams", primaryKeys = ["owner_key_hash", "uuid"])
internal data class CachedStreamEntity(
    @ColumnInfo(name = "owner_key_hash")
    val ownerKeyHash: String,
    val uuid: String,
    val position: Int,
    @ColumnInfo(name = "encrypted_payload")
    val encryptedPayload: ByteArray,
    @ColumnInfo(name = "cached_at_millis")
    val cachedAtMillis: Long,
)
