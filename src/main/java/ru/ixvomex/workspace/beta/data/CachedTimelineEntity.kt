/*
 * Room row caching one encrypted timeline payload together with its caching time in milliseconds.
 */
package ru.ixvomex.workspace.beta.data

import androidx.room.ColumnInfo
import androidx.room.Entity

/**
 * Keyed by owner key hash and kind, so each owner keeps at most one row per kind.
 */
@Entity(tableName = "cached_timelines", primaryKeys = ["owner_key_hash", "kind"])
internal data class CachedTimelineEntity(
    @ColumnInfo(name = "owner_key_hash")
    val ownerKeyHash: String,
    val kind: String,
    @ColumnInfo(name = "encrypted_payload")
    val encryptedPayload: ByteArray,
    @ColumnInfo(name = "cached_at_millis")
    val cachedAtMillis: Long,
)
