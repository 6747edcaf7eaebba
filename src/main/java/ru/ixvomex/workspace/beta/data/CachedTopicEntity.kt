package ru.ixvomex.workspace.beta.data

import androidx.room.ColumnInfo
import androidx.room.Entity

/**
 * One cached topic; position is its index in its stream's topic list. Equality compares
 * encryptedPayload by array reference.
 */
@Entity(tableName = "cached_topics", primaryKeys = ["owner_key_hash", "uuid"])
internal data class CachedTopicEntity(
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
