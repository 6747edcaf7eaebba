package ru.ixvomex.workspace.beta.data

import androidx.room.ColumnInfo
import androidx.room.Entity

/**
 * The header row of one cached conversation: its pagination state and a summary of its message
 * rows. topicUuid is empty for a whole-stream conversation. Equality compares encryptedPayload by
 * array reference.
 */
@Entity(tableName = "cached_conversation_pagination", primaryKeys = ["owner_key_hash", "stream_uuid", "topic_uuid"])
internal data class CachedConversationPaginationEntity(
    @ColumnInfo(name = "owner_key_hash")
    val ownerKeyHash: String,
    @ColumnInfo(name = "stream_uuid")
    val streamUuid: String,
    @ColumnInfo(name = "topic_uuid")
    val topicUuid: String,
    @ColumnInfo(name = "encrypted_payload")
    val encryptedPayload: ByteArray,
    @ColumnInfo(name = "cached_at_millis")
    val cachedAtMillis: Long,
)
