/*
 * Describes one cached timeline message as a Room row, keeping the payload only as encrypted bytes
 * beside plain stream and topic ids, a position and millisecond timestamps.
 */
package ru.ixvomex.workspace.beta.data

import androidx.room.ColumnInfo
import androidx.room.Entity

/**
 * The composite key lets the same uuid appear under different owner key hashes or kinds, but only
 * once for each such pair.
 */
@Entity(tableName = "cached_timeline_messages", primaryKeys = ["owner_key_hash", "kind", "uuid"])
data class CachedTimelineMessageEntity(
    @ColumnInfo(name = "owner_key_hash")
    val ownerKeyHash: String,
    val kind: String,
    val uuid: String,
    @ColumnInfo(name = "stream_uuid")
    val streamUuid: String,
    @ColumnInfo(name = "topic_uuid")
    val topicUuid: String,
    val position: Int,
    @ColumnInfo(name = "created_at_millis")
    val createdAtMillis: Long,
    @ColumnInfo(name = "updated_at_millis")
    val updatedAtMillis: Long,
    @ColumnInfo(name = "encrypted_payload")
    val encryptedPayload: ByteArray,
    @ColumnInfo(name = "cached_at_millis")
    val cachedAtMillis: Long,
)
