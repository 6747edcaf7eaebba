package ru.ixvomex.workspace.beta.data

import androidx.room.ColumnInfo
import androidx.room.Entity

/**
 * One cached message of a conversation. streamUuid and topicUuid name the conversation (topicUuid
 * is empty for a whole-stream conversation), so a message may be cached once per conversation.
 * Equality compares encryptedPayload by array reference.
 */
@Entity(tableName = "cached_messages", primaryKeys = ["owner_key_hash", "stream_uuid", "topic_uuid", "uuid"])
internal data class CachedMessageEntity(
    @ColumnInfo(name = "owner_key_hash")
    val ownerKeyHash: String,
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
