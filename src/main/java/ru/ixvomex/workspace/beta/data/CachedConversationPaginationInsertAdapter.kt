/*
 * Maps a conversation pagination entity onto one row of the cached_conversation_pagination table
 * for Room's insert path.
 */
package ru.ixvomex.workspace.beta.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

internal class CachedConversationPaginationInsertAdapter : EntityInsertAdapter<CachedConversationPaginationEntity>() {
    /**
     * OR REPLACE deletes and rewrites a row that conflicts on a key, instead of aborting the
     * insert.
     */
    protected override fun createQuery(): String = "INSERT OR REPLACE INTO `cached_conversation_pagination` (`owner_key_hash`,`stream_uuid`,`topic_uuid`,`encrypted_payload`,`cached_at_millis`) VALUES (?,?,?,?,?)"

    /**
     * Placeholder indexes are 1-based and must follow the column order in createQuery.
     */
    protected override fun bind(statement: SQLiteStatement, entity: CachedConversationPaginationEntity) {
        statement.bindText(1, entity.ownerKeyHash)
        statement.bindText(2, entity.streamUuid)
        statement.bindText(3, entity.topicUuid)
        statement.bindBlob(4, entity.encryptedPayload)
        statement.bindLong(5, entity.cachedAtMillis)
    }
}
