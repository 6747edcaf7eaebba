/*
 * Room row for one cached folder, holding its encrypted payload, position and caching time in
 * milliseconds.
 */
package ru.ixvomex.workspace.beta.data

import androidx.room.ColumnInfo
import androidx.room.Entity

/**
 * The composite key lets each owner key hash keep its own row for the same uuid.
 */
@Entity(tableName = "cached_folders", primaryKeys = ["owner_key_hash", "uuid"])
internal data class CachedFolderEntity(
    @ColumnInfo(name = "owner_key_hash")
    val ownerKeyHash: String,
    val uuid: String,
    val position: Int,
    @ColumnInfo(name = "encrypted_payload")
    val encryptedPayload: ByteArray,
    @ColumnInfo(name = "cached_at_millis")
    val cachedAtMillis: Long,
)
